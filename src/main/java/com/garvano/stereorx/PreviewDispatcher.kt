/*
 * Wraps LanControlClient's preview send as a suspend (endpoint, payload) function value.
 */
package com.garvano.stereorx

import com.garvano.stereorx.network.LanControlClient
import com.garvano.stereorx.protocol.PreviewEvent

internal class PreviewDispatcher(
    private val client: LanControlClient,
) : suspend (String, ByteArray) -> PreviewEvent {
    /**
     * Returns sendPreview's PreviewEvent as is, with no retries or mapping here.
     */
    override suspend fun invoke(endpoint: String, payload: ByteArray) = client.sendPreview(endpoint, payload)
}

/*
 * Wraps LanControlClient's capture send as a suspend (endpoint, payload) function value.
 */
package com.garvano.stereorx

import com.garvano.stereorx.network.LanControlClient
import com.garvano.stereorx.protocol.CaptureEvent

internal class CaptureDispatcher(
    private val client: LanControlClient,
) : suspend (String, ByteArray) -> CaptureEvent {
    /**
     * The result is the client's CaptureEvent unchanged; this class adds no handling.
     */
    override suspend fun invoke(endpoint: String, payload: ByteArray) = client.sendCapture(endpoint, payload)
}

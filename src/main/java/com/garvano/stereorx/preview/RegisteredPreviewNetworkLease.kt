/*
 * Pairs a connection factory with the registration behind it and exposes a lost flag that only
 * markLost raises and nothing resets; closing the lease closes that registration.
 */
package com.garvano.stereorx.preview

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal class RegisteredPreviewNetworkLease(
    override val connectionFactory: PreviewConnectionFactory,
    private val registration: AutoCloseable,
) : PreviewNetworkLease {
    private val _lost = MutableStateFlow(false)
    override val lost: StateFlow<Boolean> = _lost.asStateFlow()

    /**
     * StateFlow skips equal values, so calling this again after the first time emits nothing new
     * to collectors.
     */
    fun markLost() {
        _lost.value = true
    }

    /**
     * Closing leaves lost unchanged.
     */
    override fun close() {
        registration.close()
    }
}

/*
 * Capture send outcome: either the decoded LAN event, or a BLE send flag recording any LAN
 * fallback.
 */
package com.garvano.stereorx.network

import com.garvano.stereorx.protocol.CaptureEvent

sealed interface CaptureDispatchResult {
    data class Lan(val event: CaptureEvent) : CaptureDispatchResult

    data class Ble(
        val sent: Boolean,
        val fellBackFromLan: Boolean,
        val lanFailure: String? = null,
    ) : CaptureDispatchResult
}

/*
 * Represents a preview dispatch outcome as one of two cases: a LAN event, or a BLE send result
 * with fallback details.
 */
package com.garvano.stereorx.network

import com.garvano.stereorx.protocol.PreviewEvent

sealed interface PreviewDispatchResult {
    data class Lan(val event: PreviewEvent) : PreviewDispatchResult

    data class Ble(
        val sent: Boolean,
        val fellBackFromLan: Boolean,
        val lanFailure: String? = null,
    ) : PreviewDispatchResult
}

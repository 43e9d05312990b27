package com.garvano.stereorx

import com.garvano.stereorx.ble.BleConnectionState

private class PreviewStateCombiner(private val controller: ReceiverController) :
    suspend (BleConnectionState, Boolean, String?) -> Pair<Boolean, Boolean> {
    override suspend fun invoke(
        state: BleConnectionState,
        previewSupported: Boolean,
        endpoint: String?,
    ): Pair<Boolean, Boolean> {
        // Once support has been reported it is remembered, so a LAN endpoint alone keeps preview available.
        if (previewSupported) controller.knownPreviewSupported = true
        // This is ready when BLE is READY or a LAN endpoint exists.
        val ready = state == BleConnectionState.READY || endpoint != null
        // For example, with BLE disconnected, support not reported, an endpoint set and support
        // seen earlier, this gives true to true.
        val supported = previewSupported || (controller.knownPreviewSupported && endpoint != null)
        return ready to supported
    }
}

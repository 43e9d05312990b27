/*
 * Makes one tap on a nearby device either retry or add it, decided by the failed flag fixed at
 * construction.
 */
package com.garvano.stereorx.ui

import com.garvano.stereorx.ble.ReceiverDevice

internal class NearbyDeviceAction(
    private val failed: Boolean,
    private val onRetry: () -> Unit,
    private val onAddNearby: (ReceiverDevice) -> Unit,
    private val device: ReceiverDevice,
) : () -> Unit {
    override fun invoke() {
        // When failed is true, the device is not added.
        if (failed) onRetry() else onAddNearby(device)
    }
}

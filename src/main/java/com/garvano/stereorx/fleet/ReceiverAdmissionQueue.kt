/*
 * Holds receivers waiting for admission in first-in, first-out order, and next removes the oldest.
 */
package com.garvano.stereorx.fleet

import com.garvano.stereorx.ble.ReceiverDevice

class ReceiverAdmissionQueue {
    private val devices = ArrayDeque<ReceiverDevice>()

    fun enqueue(device: ReceiverDevice, activeAddress: String?): Boolean {
        // Refuses the device under admission (activeAddress) and any address already queued, so
        // each address appears at most once.
        if (device.address == activeAddress || devices.any { it.address == device.address }) {
            return false
        }
        devices.addLast(device)
        return true
    }

    fun next(): ReceiverDevice? = devices.removeFirstOrNull()

    fun clear() {
        devices.clear()
    }

    fun addresses(): Set<String> = devices.mapTo(mutableSetOf()) { it.address }
}

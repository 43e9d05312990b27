/*
 * Replaces the entry with the same address in place, or appends a new one, so the list keeps
 * first-discovery order. Neither input list is modified.
 */
@file:JvmName("ReceiverDeviceKt")

package com.garvano.stereorx.ble

internal fun updateReceiverInDiscoveryOrder(
    receivers: List<ReceiverDevice>,
    update: ReceiverDevice,
): List<ReceiverDevice> {
    val index = receivers.indexOfFirst { it.address == update.address }
    return if (index == -1) {
        receivers + update
    } else receivers.toMutableList().apply {
        this[index] = update
    }
}

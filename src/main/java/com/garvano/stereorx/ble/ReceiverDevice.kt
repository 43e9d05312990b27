/*
 * One discovered receiver with its signal strength and last sighting time.
 */
package com.garvano.stereorx.ble

data class ReceiverDevice(
    val name: String?,
    val address: String,
    val rssiDbm: Int,
    val lastSeenElapsedRealtimeMs: Long = 0L,
)

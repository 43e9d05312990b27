package com.garvano.stereorx.fleet

import com.garvano.stereorx.ble.ReceiverDevice

/**
 * now must come from the same elapsed-realtime clock as lastSeenElapsedRealtimeMs; exactly 15,000
 * ms counts.
 */
class NearbyKeysFilter(private val now: Long) : (ReceiverDevice) -> Boolean {
	// A receiver counts as nearby if it was seen within the last 15 seconds.
	override fun invoke(device: ReceiverDevice): Boolean = now - device.lastSeenElapsedRealtimeMs <= FleetController.RECEIVER_VISIBILITY_MS
}

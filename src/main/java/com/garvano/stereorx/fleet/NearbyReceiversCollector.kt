/*
 * Forwards each emitted receiver list to the controller's publishNearbyReceivers, so a receiver
 * flow can be collected straight into the controller.
 */
package com.garvano.stereorx.fleet

import com.garvano.stereorx.ble.ReceiverDevice
import kotlinx.coroutines.flow.FlowCollector

class NearbyReceiversCollector(private val controller: FleetController) : FlowCollector<List<ReceiverDevice>> {
	override suspend fun emit(value: List<ReceiverDevice>) {
		controller.publishNearbyReceivers(value)
	}
}

package com.garvano.stereorx.fleet

import com.garvano.stereorx.ReceiverController
import kotlinx.coroutines.flow.combine

internal suspend fun observeControllerFlows(controller: ReceiverController, displayReceiver: RememberedReceiver,
	fleetController: FleetController, receiver: RememberedReceiver) {
	// Status-related flows are reduced to a single status truth first, then merged with the connection flows.
	val statusTruth = combine(
		controller.status, controller.lastStatusReceivedElapsedRealtimeMs, controller.wifi, controller.upload, controller.ota,
		ReceiverTruthBuilder()::invoke,
	)
	// combine waits until every source flow has emitted once, so nothing is collected before then.
	// collect suspends until cancelled or all sources complete.
	combine(
		controller.connectionState, statusTruth, controller.captureCommandState, controller.connectionMessage, controller.deviceName,
		HatSummaryCombiner(displayReceiver)::invoke,
	).collect(HatStateCollector(fleetController, receiver, controller))
}

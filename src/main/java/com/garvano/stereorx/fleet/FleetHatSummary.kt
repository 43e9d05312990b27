/*
 * Holds one hat's display state for the fleet view; isOnline defaults from condition and is false
 * only for CONNECTING, STOP_PENDING or UNREACHABLE.
 */
package com.garvano.stereorx.fleet

import com.garvano.stereorx.protocol.ReceiverStatus

data class FleetHatSummary(
	val address: String,
	val name: String,
	val condition: FleetHatCondition,
	val status: ReceiverStatus?,
	val problem: String?,
	val actionFailure: String?,
	val lastHeardElapsedRealtimeMs: Long? = null,
	val isNearby: Boolean = false,
	val stopPending: Boolean = false,
	val isOnline: Boolean = condition !in setOf(FleetHatCondition.CONNECTING, FleetHatCondition.STOP_PENDING, FleetHatCondition.UNREACHABLE),
) {
	/**
	 * Starting needs READY with no pending stop, while stopping needs only RECORDING.
	 */
	val canStart: Boolean get() = condition == FleetHatCondition.READY && !stopPending
	val canStop: Boolean get() = condition == FleetHatCondition.RECORDING
}

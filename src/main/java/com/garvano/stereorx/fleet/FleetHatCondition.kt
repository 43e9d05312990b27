/*
 * Lists the conditions that FleetHatSummary uses to derive online, start and stop eligibility.
 */
package com.garvano.stereorx.fleet

enum class FleetHatCondition {
	CONNECTING,
	READY,
	NEEDS_ATTENTION,
	STARTING,
	RECORDING,
	STOPPING,
	STOP_PENDING,
	SSD_NOT_CONNECTED,
	CHECKING_SSD,
	SSD_UNAVAILABLE,
	SSD_DISCONNECTED,
	UNREACHABLE,
}

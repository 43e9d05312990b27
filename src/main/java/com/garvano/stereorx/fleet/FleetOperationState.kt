/*
 * Tracks which fleet action is running: none, starting capture on a target set with a profile, or
 * stopping a target set, each carrying its progress.
 */
package com.garvano.stereorx.fleet

import com.garvano.stereorx.protocol.CaptureProfile

sealed interface FleetOperationState {
    data object Idle : FleetOperationState

    data class Starting(
        val targets: Set<String>,
        val profile: CaptureProfile,
        val progress: FleetActionProgress,
    ) : FleetOperationState

    data class Stopping(
        val targets: Set<String>,
        val progress: FleetActionProgress,
    ) : FleetOperationState
}

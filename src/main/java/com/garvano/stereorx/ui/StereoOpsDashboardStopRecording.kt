/*
 * Callback that first clears the shared stop-all confirmation flag, then tells the fleet
 * controller to stop recording hats.
 */
package com.garvano.stereorx.ui

import androidx.compose.runtime.MutableState
import com.garvano.stereorx.fleet.FleetController

internal class StereoOpsDashboardStopRecording(
    private val fleet: FleetController,
    private val confirmStopAll: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The flag is cleared before the fleet call, so it stays false even if that call throws.
        confirmStopAll.value = false
        fleet.stopRecordingHats()
    }
}

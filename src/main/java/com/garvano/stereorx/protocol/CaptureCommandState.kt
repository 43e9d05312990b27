/*
 * Progress of the tracked capture command, keeping the failure message once a command fails.
 */
package com.garvano.stereorx.protocol

sealed interface CaptureCommandState {
    data object Idle : CaptureCommandState
    data class Starting(val profile: CaptureProfile) : CaptureCommandState
    data object Stopping : CaptureCommandState
    data class Failed(val message: String) : CaptureCommandState
}

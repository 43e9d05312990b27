/*
 * Turns a receiver status or a raw error code into a user-facing ReceiverProblem tagged with the
 * affected area; the JvmName annotation makes Java callers see these functions on
 * ReceiverProblemKt. Any non-empty error code wins, recognized or not. Only when the error is null
 * or blank does receiverProblem fall back to the camera and motion sensor presence flags. Codes
 * are normalized first, so " SSD-Disconnected " matches ssd_disconnected.
 */
@file:JvmName("ReceiverProblemKt")

package com.garvano.stereorx.protocol

fun receiverProblem(status: ReceiverStatus): ReceiverProblem? =
    status.error.receiverProblem()
        ?: when {
            // Both-missing is tested first so it yields one combined RECEIVER problem; a null flag
            // means unknown and never counts as missing.
            status.cameraPresent == false && status.imuPresent == false -> ReceiverProblem(
                ReceiverProblemArea.RECEIVER,
                "Camera and motion sensor are not connected.",
            )
            status.cameraPresent == false -> ReceiverProblem(ReceiverProblemArea.CAMERA, "Camera is not connected.")
            status.imuPresent == false -> ReceiverProblem(ReceiverProblemArea.MOTION, "Motion sensor is not connected.")
            else -> null
        }

/**
 * Unlike receiverProblem, this never looks at presence flags, so a null or blank error simply
 * gives null.
 */
fun receiverProblemForError(error: String?): ReceiverProblem? = error.receiverProblem()

private fun String?.receiverProblem(): ReceiverProblem? {
    // Hyphens become underscores so both spellings of a code reach the same branch.
    val code = this?.trim()?.lowercase()?.replace('-', '_') ?: return null
    // Any non-empty code not listed here, including a misspelled one, maps to the generic RECEIVER
    // problem rather than to null.
    return when (code) {
        "" -> null
        "ssd_not_connected" -> ReceiverProblem(
            ReceiverProblemArea.RECORDING,
            "Connect an SSD to start recording.",
        )
        "ssd_disconnected" -> ReceiverProblem(
            ReceiverProblemArea.RECORDING,
            "SSD disconnected. Recording stopped.",
        )
        "ssd_unavailable" -> ReceiverProblem(
            ReceiverProblemArea.RECORDING,
            "This SSD cannot be used. Check its format or free space.",
        )
        "recording_start_failed" -> ReceiverProblem(
            ReceiverProblemArea.RECORDING,
            "Camera is not ready. Restart the receiver and try again.",
        )
        "video_stop_failed", "recording_stop_failed", "metadata_write_failed" -> ReceiverProblem(
            ReceiverProblemArea.RECORDING,
            "Recording could not be saved safely.",
        )
        "camera_unavailable" -> ReceiverProblem(
            ReceiverProblemArea.CAMERA,
            "Camera is not connected.",
        )
        "camera_resolution_unsupported" -> ReceiverProblem(
            ReceiverProblemArea.CAMERA,
            "Camera firmware does not support 3840×1200 recording.",
        )
        "camera_stream_stopped", "recorder_died" -> ReceiverProblem(
            ReceiverProblemArea.CAMERA,
            "Camera stopped responding. Restart the receiver and try again.",
        )
        "exposure_busy" -> ReceiverProblem(
            ReceiverProblemArea.CAMERA,
            "Camera is still getting ready. Try again.",
        )
        "exposure_io", "exposure_mismatch", "exposure_invalid", "exposure_timeout" -> ReceiverProblem(
            ReceiverProblemArea.CAMERA,
            "Camera settings could not be applied.",
        )
        "sensor_bridge_unavailable" -> ReceiverProblem(
            ReceiverProblemArea.MOTION,
            "Motion sensor is not connected.",
        )
        "sensor_stream_stopped", "sensor_recorder_failed", "sensor_stream_unavailable" -> ReceiverProblem(
            ReceiverProblemArea.MOTION,
            "Motion sensor is not responding.",
        )
        "calibration_unavailable" -> ReceiverProblem(
            ReceiverProblemArea.CALIBRATION,
            "Calibration is not available.",
        )
        "calibration_write_failed" -> ReceiverProblem(
            ReceiverProblemArea.CALIBRATION,
            "Calibration could not be saved.",
        )
        "capture_runtime_unavailable" -> ReceiverProblem(
            ReceiverProblemArea.RECEIVER,
            "Receiver is restarting. Try again in a moment.",
        )
        else -> ReceiverProblem(
            ReceiverProblemArea.RECEIVER,
            "Receiver needs attention.",
        )
    }
}

/*
 * Turns either one receiver's status, capture command and BLE connection, or one fleet summary,
 * into an OperatorHatUiState card plus the short strings an operator screen shows. Both builders
 * derive a ReceiverProblem from the status when there is one and pass it to the private camera and
 * motion label helpers. In those helpers a problem in a given area overrides the plain presence
 * flag. The single-receiver builder picks its condition by priority, while the fleet builder maps
 * FleetHatCondition value by value.
 */
package com.garvano.stereorx.ui

import com.garvano.stereorx.ble.BleConnectionState
import com.garvano.stereorx.fleet.FleetHatCondition
import com.garvano.stereorx.fleet.FleetHatSummary
import com.garvano.stereorx.protocol.CaptureCommandState
import com.garvano.stereorx.protocol.ReceiverProblem
import com.garvano.stereorx.protocol.ReceiverProblemArea
import com.garvano.stereorx.protocol.ReceiverStatus
import com.garvano.stereorx.protocol.receiverProblem
import java.util.Locale

fun operatorHatUiState(
    receiverName: String?,
    address: String?,
    status: ReceiverStatus?,
    command: CaptureCommandState,
    connection: BleConnectionState = BleConnectionState.READY,
): OperatorHatUiState {
    val problem = status?.let(::receiverProblem)
    // First match wins: a connection that is not READY shows CHECKING even while recording, and a
    // pending Starting or Stopping command outranks both the recording flag and any problem.
    val condition = when {
        connection != BleConnectionState.READY -> OperatorHatCondition.CHECKING
        command is CaptureCommandState.Starting -> OperatorHatCondition.STARTING
        command is CaptureCommandState.Stopping -> OperatorHatCondition.SAVING
        status?.recording == true -> OperatorHatCondition.RECORDING
        problem != null -> OperatorHatCondition.ATTENTION
        // READY needs both sensors reported present and the status to allow a start; a null or
        // false flag falls through to CHECKING.
        status?.cameraPresent == true &&
            status.imuPresent == true &&
            status.allowsRecordingStart -> OperatorHatCondition.READY

        else -> OperatorHatCondition.CHECKING
    }

    // This path always reports hat number 1 and falls back to the name "Hat 01" when the receiver
    // name is null or blank.
    return OperatorHatUiState(
        number = 1,
        name = receiverName?.takeIf(String::isNotBlank) ?: "Hat 01",
        receiverId = receiverIdentifier(address),
        condition = condition,
        cameraLabel = cameraLabel(status, problem),
        motionLabel = motionLabel(status, problem),
        storageLabel = status?.freeGb?.let { String.format(Locale.US, "%.1f GB free", it) } ?: "Checking",
        durationLabel = formatSessionDuration(status?.durationSeconds),
        issue = problem?.message,
        online = connection == BleConnectionState.READY,
    )
}

internal fun operatorHatUiState(index: Int, summary: FleetHatSummary): OperatorHatUiState {
    val status = summary.status
    val problem = status?.let(::receiverProblem)
    // Takes the numeric suffix after the last hyphen, e.g. "receiver-7" gives 7; a name with no
    // numeric suffix falls back to the 1-based index.
    val stableNumber = summary.name.substringAfterLast('-').toIntOrNull() ?: (index + 1)
    // The when covers every FleetHatCondition, so a new value there must be mapped here; all SSD
    // and reachability faults collapse into ATTENTION.
    val condition = when (summary.condition) {
        FleetHatCondition.READY -> OperatorHatCondition.READY
        FleetHatCondition.STARTING -> OperatorHatCondition.STARTING
        FleetHatCondition.RECORDING -> OperatorHatCondition.RECORDING
        FleetHatCondition.STOPPING -> OperatorHatCondition.SAVING
        FleetHatCondition.STOP_PENDING -> OperatorHatCondition.STOP_PENDING
        FleetHatCondition.NEEDS_ATTENTION,
        FleetHatCondition.SSD_NOT_CONNECTED,
        FleetHatCondition.CHECKING_SSD,
        FleetHatCondition.SSD_UNAVAILABLE,
        FleetHatCondition.SSD_DISCONNECTED,
        FleetHatCondition.UNREACHABLE,
        -> OperatorHatCondition.ATTENTION
        FleetHatCondition.CONNECTING -> OperatorHatCondition.CHECKING
    }
    // Unlike the single-receiver builder, the issue text and online flag come from the summary
    // rather than the derived problem, and the display name follows list position.
    return OperatorHatUiState(
        number = stableNumber,
        name = operatorPersonName(index),
        receiverId = summary.name.takeIf { it.startsWith("receiver-") } ?: receiverIdentifier(summary.address),
        condition = condition,
        cameraLabel = cameraLabel(status, problem),
        motionLabel = motionLabel(status, problem),
        storageLabel = status?.freeGb?.let { String.format(Locale.US, "%.1f GB free", it) } ?: "Checking",
        durationLabel = formatSessionDuration(status?.durationSeconds),
        issue = summary.problem,
        online = summary.isOnline,
    )
}

internal fun operatorPersonName(index: Int): String = "Person ${index + 1}"

internal fun readyHatHeadline(count: Int): String {
    return if (count == 1) "1 hat ready" else "$count hats ready"
}

internal fun bulkRecordingControl(
    recordingCount: Int,
    readyCount: Int,
): BulkRecordingControl {
    // Offers "Stop all" only when something records and nothing is ready; with 2 recording and 1
    // ready the button still records, and with both counts zero it is disabled.
    val stopAll = recordingCount > 0 && readyCount == 0
    return BulkRecordingControl(
        label = if (stopAll) "Stop all" else "Record all",
        action = if (stopAll) BulkRecordingAction.STOP else BulkRecordingAction.RECORD,
        enabled = recordingCount > 0 || readyCount > 0,
        destructive = stopAll,
    )
}

/**
 * The online check comes first, so an offline hat hides its condition; CHECKING and any other
 * unlisted condition read "Checking…".
 */
internal fun operatorSurfaceStatus(hat: OperatorHatUiState): String = when {
    !hat.online -> "Out of range"
    hat.condition == OperatorHatCondition.ATTENTION -> operatorAttentionLabel(hat.issue)
    hat.condition == OperatorHatCondition.STARTING -> "Asking hat…"
    hat.condition == OperatorHatCondition.RECORDING -> "Recording · ${hat.durationLabel}"
    hat.condition == OperatorHatCondition.SAVING -> "Saving…"
    hat.condition == OperatorHatCondition.READY -> "Ready"
    hat.condition == OperatorHatCondition.STOP_PENDING -> "Stop pending"
    else -> "Checking…"
}

internal fun operatorAttentionLabel(problem: String?): String =
    problem?.takeIf(String::isNotBlank) ?: "Needs a look"

/**
 * Strips colons and keeps the last six characters, e.g. "AA:BB:CC:DD:EE:FF" gives "ID DDEEFF";
 * null or an empty result gives "ID pending".
 */
internal fun receiverIdentifier(address: String?): String =
    address
        ?.replace(":", "")
        ?.takeLast(6)
        ?.takeIf(String::isNotBlank)
        ?.let { "ID $it" }
        ?: "ID pending"

/**
 * Null counts as zero; e.g. 3725 seconds gives 01:02:05, and hours are not capped at 24.
 */
internal fun formatSessionDuration(seconds: Int?): String {
    val total = seconds ?: 0
    val hours = total / 3600
    val minutes = total % 3600 / 60
    val remainingSeconds = total % 60
    return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, remainingSeconds)
}

/**
 * A calibration problem is checked first; a camera problem reads "Not connected" only when its
 * message contains that phrase, ignoring case.
 */
private fun cameraLabel(status: ReceiverStatus?, problem: ReceiverProblem?): String = when {
    problem?.area == ReceiverProblemArea.CALIBRATION -> "Calibration missing"
    problem?.area == ReceiverProblemArea.CAMERA &&
        problem.message.lowercase().contains("not connected") -> "Not connected"
    problem?.area == ReceiverProblemArea.CAMERA -> "Not responding"
    else -> sensorLabel(status?.cameraPresent)
}

private fun motionLabel(status: ReceiverStatus?, problem: ReceiverProblem?): String = when {
    problem?.area == ReceiverProblemArea.MOTION &&
        problem.message.lowercase().contains("not connected") -> "Not connected"
    problem?.area == ReceiverProblemArea.MOTION -> "Not responding"
    else -> sensorLabel(status?.imuPresent)
}

private fun sensorLabel(present: Boolean?): String = when (present) {
    true -> "Ready"
    false -> "Not connected"
    null -> "Checking"
}

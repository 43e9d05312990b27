/*
 * Turns a possibly missing receiver status into operator headline, detail and action text, and
 * formats storage and hardware labels. The checks run in priority order: recording first, then
 * missing hardware or a reported error, then ready, and otherwise still checking. Unknown (null)
 * hardware flags never count as a problem.
 */
@file:JvmName("OperatorReceiverStateKt")

package com.garvano.stereorx.ui

import com.garvano.stereorx.protocol.ReceiverStatus
import com.garvano.stereorx.protocol.receiverProblem
import java.util.Locale

/**
 * A null status falls through every check and yields CHECKING, which also covers a camera that is
 * present while the motion flag is still null.
 */
fun operatorReceiverState(status: ReceiverStatus?): OperatorReceiverState {
    // Recording wins over everything else, so a recording receiver that also reports an error
    // still shows RECORDING.
    if (status?.recording == true) return OperatorReceiverState(
        condition = OperatorReceiverCondition.RECORDING,
        headline = "1 hat is recording",
        detail = "The receiver is saving the session now.",
        primaryAction = "Stop recording (1 hat)",
        actionEnabled = true,
    )
    // A missing status never lands here: all three checks pass for null
    if (status?.cameraPresent == false || status?.imuPresent == false || !status?.error.isNullOrBlank()) return OperatorReceiverState(
        condition = OperatorReceiverCondition.NEEDS_ATTENTION,
        headline = "1 hat needs attention",
        detail = requireNotNull(status).hardwareDetail(),
        primaryAction = "Check receiver",
        actionEnabled = true,
    )
    // Reached only with no error, so both flags true means fully ready.
    if (status?.cameraPresent == true && status?.imuPresent == true) return OperatorReceiverState(
        condition = OperatorReceiverCondition.READY,
        headline = "1 hat is ready",
        detail = "Camera and motion sensor are ready.",
        primaryAction = "Start recording (1 hat)",
        actionEnabled = true,
    )
    // The action stays enabled even while hardware is unknown.
    return OperatorReceiverState(
        condition = OperatorReceiverCondition.CHECKING,
        headline = "Checking 1 hat",
        detail = "Waiting for the receiver's hardware report.",
        primaryAction = "View receiver",
        actionEnabled = true,
    )
}

/**
 * Locale.US keeps a dot separator, for example 12.345 gives "12.3 GB free"; null means the size is
 * not known yet.
 */
fun operatorStorageLabel(freeGb: Double?): String = freeGb?.let { "%.1f GB free".format(Locale.US, it) }
    ?: "Checking space"

fun operatorHardwareLabel(cameraPresent: Boolean?, imuPresent: Boolean?): String = when {
    // This combined case must come before the single-flag cases, or (false, false) would show only
    // "Camera needs attention".
    cameraPresent == false && imuPresent == false -> "Camera + motion need attention"
    cameraPresent == false -> "Camera needs attention"
    imuPresent == false -> "Motion sensor needs attention"
    // Any null flag without a false one, for example (true, null), gives "Checking hardware".
    cameraPresent == true && imuPresent == true -> "Camera + motion ready"
    else -> "Checking hardware"
}

/**
 * Falls back to generic text when receiverProblem finds nothing or gives no message.
 */
private fun ReceiverStatus.hardwareDetail(): String = receiverProblem(this)?.message
    ?: "Open the receiver to see what needs attention."

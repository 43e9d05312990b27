/*
 * Builds the plain-language receiver summary and per-field health and storage strings.
 * receiverSummary ranks a reported problem or low storage above readiness, and reports ready only
 * once every hardware field has been reported.
 */
package com.garvano.stereorx.ui

import com.garvano.stereorx.protocol.ReceiverStatus
import com.garvano.stereorx.protocol.receiverProblem
import java.util.Locale

fun receiverSummary(status: ReceiverStatus?): PlainReceiverSummary {
    if (status == null) {
        return PlainReceiverSummary(
            condition = ReceiverCondition.UNKNOWN,
            headline = "Checking your receiver",
            explanation = "Waiting for the receiver to report its current condition.",
        )
    }

    val receiverProblem = receiverProblem(status)
    // Less than 1.0 GB free counts as low; an unreported freeGb is not low.
    val lowStorage = status.freeGb?.let { it < 1.0 } == true
    return when {
        // A problem's own message wins, and the storage text is used only when low storage alone
        // triggered this branch.
        receiverProblem != null || lowStorage -> PlainReceiverSummary(
            condition = ReceiverCondition.ATTENTION,
            headline = "Check the receiver before recording",
            explanation = receiverProblem?.message ?: "Storage is almost full.",
        )
        // Ready needs each field reported, not true; a false sensor flag lands here unless
        // receiverProblem returned a problem.
        status.cameraPresent != null && status.imuPresent != null && status.freeGb != null ->
            PlainReceiverSummary(
                condition = ReceiverCondition.READY,
                headline = "Your receiver is ready",
                explanation = "The camera, motion sensor and storage are reporting normally.",
            )
        else -> PlainReceiverSummary(
            condition = ReceiverCondition.UNKNOWN,
            headline = "Receiver connected",
            explanation = "Some hardware checks have not been reported yet.",
        )
    }
}

fun reportedHealth(value: Boolean?, present: String): String =
    when (value) {
        true -> present
        false -> "Needs attention"
        null -> "Not reported"
    }

fun reportedStorage(freeGb: Double?): String =
    freeGb?.let { String.format(Locale.US, "%.1f GB free", it) } ?: "Not reported"

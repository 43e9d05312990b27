/*
 * Helpers for tracking capture and OTA commands: the timeout message for each capture command
 * kind, and a check of whether OTA status still needs refreshing because a command is pending or
 * an update is active.
 */
@file:JvmName("CommandTrackersKt")

package com.garvano.stereorx.protocol

fun captureConfirmationTimeoutMessage(kind: CaptureCommandKind): String = when (kind) {
    is CaptureCommandKind.Start -> "Hat did not confirm that recording started within 10 seconds."
    CaptureCommandKind.Stop -> "Hat did not confirm that recording stopped within 10 seconds."
}

/**
 * True while an OTA command is outstanding or the receiver reports an active
 * OTA state.
 */
fun needsOtaTruthRefresh(snapshot: OtaSnapshot, command: OtaCommandState): Boolean {
    if (command is OtaCommandState.Requesting || command is OtaCommandState.Accepted) return true
    val activeStates = setOf(
        OtaState.CHECKING,
        OtaState.DOWNLOADING,
        OtaState.VERIFYING,
        OtaState.STAGING,
        OtaState.RESTARTING,
        OtaState.CONFIRMING,
        OtaState.ROLLING_BACK,
    )
    // A snapshot without a state yields null here, which is not in the set, so the result is
    // false.
    return snapshot.state?.state in activeStates
}

@file:JvmName("CaptureFailureRetryKt")

package com.garvano.stereorx.protocol

/**
 * When the status omits its receiver epoch, takes the epoch of the previous
 * status.
 */
fun ReceiverStatus?.withFallbackReceiverEpoch(previous: ReceiverStatus?): ReceiverStatus? {
    val status = this ?: return null
    if (status.receiverEpoch != null) return status
    // If neither status carries an epoch, the status is returned unchanged.
    val fallback = previous?.receiverEpoch ?: return status
    return status.copy(receiverEpoch = fallback)
}

/**
 * True when this event is the failed capture state reported for the request
 * of the given command.
 */
fun CaptureEvent.isFailureFor(intent: CaptureCommandIntent?): Boolean = intent != null &&
    requestId == intent.requestId &&
    kind == CaptureEventKind.STATE &&
    state == CaptureState.FAILED

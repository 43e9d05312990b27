/*
 * Holds at most one acknowledged failure, and visibleStatus strips that error from later statuses
 * while both error text and receiver epoch match. visibleStatus drops the acknowledgement once the
 * error vanishes or changes, and reveal drops it directly.
 */
package com.garvano.stereorx.protocol

/**
 * Hides one failure that retry has accepted. If the hat reports any other
 * error or receiver epoch, the acknowledgement is discarded.
 */
class CaptureFailureRetry {
    private var acknowledged: AcknowledgedFailure? = null

    fun acknowledge(status: ReceiverStatus?): Boolean {
        if (status == null || status.recording == true || status.cameraPresent != true || status.imuPresent != true) {
            return false
        }
        val error = status.error?.takeIf(String::isNotBlank)
        // Acknowledging works only when not recording and both camera and IMU are present; with no
        // error text, any earlier acknowledgement is cleared yet true is still returned.
        acknowledged = error?.let { AcknowledgedFailure(it, status.receiverEpoch) }
        return true
    }

    fun visibleStatus(status: ReceiverStatus?): ReceiverStatus? {
        status ?: return null
        val failure = acknowledged ?: return status
        val error = status.error?.takeIf(String::isNotBlank) ?: run {
            acknowledged = null
            return status
        }
        if (error != failure.error || status.receiverEpoch != failure.receiverEpoch) {
            acknowledged = null
            return status
        }
        return status.copy(error = null)
    }

    fun reveal() {
        acknowledged = null
    }

    private data class AcknowledgedFailure(
        val error: String,
        val receiverEpoch: String?,
    )
}

/*
 * Records the status revision at which a capture failure was marked, then judges each later status
 * against it to allow automatic recovery. markFailure stores the epoch and sequence, shouldRecover
 * compares new samples with them, and clear drops the record so shouldRecover returns false until
 * the next mark. The count of healthy unsequenced samples persists between calls and resets on
 * mark, clear or any unhealthy sample.
 */
package com.garvano.stereorx.protocol

/**
 * Decides when a marked capture failure may be recovered automatically: only a
 * healthy status sample newer than the failure allows it.
 */
class CaptureFailureAutoRecovery {
    private var failedAt: StatusRevision? = null
    private var healthyUnsequencedSamples = 0

    fun markFailure(status: ReceiverStatus?) {
        failedAt = StatusRevision(
            epoch = status?.receiverEpoch,
            sequence = status?.statusSequence,
        )
        healthyUnsequencedSamples = 0
    }

    fun clear() {
        failedAt = null
        healthyUnsequencedSamples = 0
    }

    fun shouldRecover(status: ReceiverStatus?): Boolean {
        val failedAt = failedAt ?: return false
        if (!status.isHealthyCaptureTruth()) {
            healthyUnsequencedSamples = 0
            return false
        }
        val currentEpoch = status?.receiverEpoch
        val currentSequence = status?.statusSequence
        val epochChanged = failedAt.epoch != null &&
            currentEpoch != null &&
            failedAt.epoch != currentEpoch
        // Example: failure at sequence 5 and current 6 gives true, while current 5 or 4 gives
        // false; a failure without a sequence followed by a sequenced sample also counts.
        val sequenceAdvanced = when {
            failedAt.sequence != null && currentSequence != null -> currentSequence > failedAt.sequence
            failedAt.sequence == null && currentSequence != null -> true
            else -> false
        }
        if (epochChanged || sequenceAdvanced) return true

        // Without revision fields, recover only after two consecutive
        // healthy samples.
        if (failedAt.sequence == null && currentSequence == null) {
            healthyUnsequencedSamples += 1
            if (healthyUnsequencedSamples >= 2) return true
        }
        return false
    }

    private fun ReceiverStatus?.isHealthyCaptureTruth(): Boolean {
        // A null status is never healthy, so it resets the unsequenced counter.
        val status = this ?: return false
        return status.error.isNullOrBlank() &&
            (status.recording == true || (status.cameraPresent == true && status.imuPresent == true))
    }

    private data class StatusRevision(
        val epoch: String?,
        val sequence: Long?,
    )
}

/*
 * Derives fleet-wide progress figures for one operator job from per-hat snapshots. Each figure is
 * a getter recomputed from hats on every read, with nothing cached. Counts filter on online
 * status, the otaCheckedInRun flag and upload or OTA states, and complete and percent build on
 * completedHatCount.
 */
package com.garvano.stereorx.fleet

import com.garvano.stereorx.protocol.OtaState
import com.garvano.stereorx.protocol.UploadState

data class MaintenanceSnapshot(
    val job: OperatorJob? = null,
    val hats: List<MaintenanceHatSnapshot> = emptyList(),
) {
    val onlineCount: Int get() = hats.count { it.online }
    val configuredCount: Int get() = hats.count { it.partnerConfigured }
    val movingCount: Int get() = hats.count {
        it.upload.state?.uploadState in setOf(
            UploadState.UPLOADING,
            UploadState.WAITING_NETWORK,
            UploadState.PAUSING,
        )
    }
    val availableUpdateCount: Int get() = hats.count {
        // Only online hats checked in this run count, so an offline hat still reporting AVAILABLE
        // is skipped.
        it.otaCheckedInRun && it.online && it.ota.state?.state == OtaState.AVAILABLE
    }
    val updateCheckInProgress: Boolean get() = hats.any {
        it.otaCheckedInRun && it.online && it.ota.state?.state == OtaState.CHECKING
    }
    val updateInstallInProgress: Boolean get() = hats.any {
        it.otaCheckedInRun && it.ota.state?.state in setOf(
            OtaState.DOWNLOADING,
            OtaState.VERIFYING,
            OtaState.STAGING,
            OtaState.RESTARTING,
            OtaState.CONFIRMING,
            OtaState.ROLLING_BACK,
        )
    }
    val updateRunStarted: Boolean get() = hats.any { it.otaCheckedInRun }
    /**
     * EMPTY needs a satisfied run with a COMPLETE upload, and UPDATE needs a checked hat at
     * CURRENT or COMPLETE. A null or other job counts zero.
     */
    val completedHatCount: Int get() = hats.count { hat ->
        when (job) {
            OperatorJob.EMPTY -> hat.uploadRunSatisfied && hat.upload.state?.uploadState == UploadState.COMPLETE
            OperatorJob.UPDATE -> hat.otaCheckedInRun && hat.ota.state?.state in setOf(
                OtaState.CURRENT,
                OtaState.COMPLETE,
            )
            else -> false
        }
    }
    /**
     * The isNotEmpty check keeps an empty fleet from reading as done.
     */
    val complete: Boolean get() = hats.isNotEmpty() && completedHatCount == hats.size

    val sentBytes: Long get() = hats.sumOf { hat -> hat.upload.state?.sent ?: 0L }
    val totalBytes: Long get() = hats.sumOf { hat -> hat.upload.state?.total ?: 0L }
    val percent: Int get() = when {
        // The byte ratio wins for EMPTY, so 300 of 1200 bytes gives 25. Otherwise the hat ratio
        // applies, so 2 of 3 gives 200 / 3 = 66 by integer division.
        job == OperatorJob.EMPTY && totalBytes > 0L ->
            ((sentBytes.toDouble() / totalBytes) * 100).toInt().coerceIn(0, 100)
        hats.isEmpty() -> 0
        else -> (completedHatCount * 100 / hats.size).coerceIn(0, 100)
    }
}

/*
 * Holds one hat's maintenance view, combining its Wi-Fi, upload and OTA snapshots with per-run
 * flags. It derives three values from them: whether a partner route is configured, whether the
 * required upload run has been reached, and an upload percentage.
 */
package com.garvano.stereorx.fleet

import com.garvano.stereorx.protocol.OtaSnapshot
import com.garvano.stereorx.protocol.PartnerRouteState
import com.garvano.stereorx.protocol.UploadSnapshot
import com.garvano.stereorx.protocol.UploadState
import com.garvano.stereorx.protocol.WifiSnapshot

data class MaintenanceHatSnapshot(
    val address: String,
    val name: String,
    val online: Boolean,
    val condition: FleetHatCondition = FleetHatCondition.CONNECTING,
    val wifi: WifiSnapshot,
    val upload: UploadSnapshot,
    val ota: OtaSnapshot,
    val requiredUploadRun: Int? = null,
    val otaCheckedInRun: Boolean = false,
) {
    val partnerConfigured: Boolean
        get() = upload.partner?.partnerState == PartnerRouteState.CONFIGURED

    /**
     * True only when a required run is set and the reported upload run has reached it. A missing
     * upload state counts as run -1, so with a required run of 3, a hat with no state or with run
     * 2 is unsatisfied.
     */
    val uploadRunSatisfied: Boolean
        get() {
            val required = requiredUploadRun ?: return false
            return (upload.state?.run ?: -1) >= required
        }

    val uploadProgressPercent: Int
        get() {
            val state = upload.state ?: return 0
            // A completed upload in a satisfied run reports 100 whatever its counters say.
            if (uploadRunSatisfied && state.uploadState == UploadState.COMPLETE) return 100
            val total = state.total
            val sent = state.sent
            // When total is positive, byte counts take precedence over the reported percent. For
            // example, 250 sent of 1000 gives 25, and a sent value above total is clamped to 100.
            if (total != null && total > 0 && sent != null) {
                return ((sent.toDouble() / total.toDouble()) * 100.0).toInt().coerceIn(0, 100)
            }
            // Without usable counts, the state's own percent is used, defaulting to 0 and clamped
            // to 0–100.
            return (state.percent ?: 0).coerceIn(0, 100)
        }
}

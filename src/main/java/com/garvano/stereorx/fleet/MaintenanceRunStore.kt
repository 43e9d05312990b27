/*
 * Persists an in-progress maintenance run in private SharedPreferences; the job kind and a JSON
 * array of per-hat snapshots are saved together and cleared together. Encoding keeps only
 * identity, run flags and the last upload and OTA state fields. Decoding rebuilds each hat as
 * offline with empty Wi-Fi, so online status and Wi-Fi are never restored from storage. Malformed
 * stored data decodes to an empty list or a null job rather than throwing.
 */
package com.garvano.stereorx.fleet

import android.content.Context
import android.content.SharedPreferences
import com.garvano.stereorx.protocol.OtaEvent
import com.garvano.stereorx.protocol.OtaEventKind
import com.garvano.stereorx.protocol.OtaSnapshot
import com.garvano.stereorx.protocol.OtaState
import com.garvano.stereorx.protocol.UploadEvent
import com.garvano.stereorx.protocol.UploadEventKind
import com.garvano.stereorx.protocol.UploadSnapshot
import com.garvano.stereorx.protocol.WifiSnapshot
import org.json.JSONArray
import org.json.JSONObject

internal class MaintenanceRunStore(context: Context) {
    private val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    fun load(): List<MaintenanceHatSnapshot> =
        decodeMaintenanceRun(preferences.getString(KEY, null))

    fun loadJob() = decodeMaintenanceJob(preferences.getString(KEY_JOB, null))

    /**
     * Both keys go into one editor and are written by apply, which commits asynchronously, so this
     * call stores the job and its hats together.
     */
    fun save(job: OperatorJob, hats: Collection<MaintenanceHatSnapshot>) {
        preferences.edit()
            .putString(KEY_JOB, job.name)
            .putString(KEY, encodeMaintenanceRun(hats))
            .apply()
    }

    /**
     * Removing both keys makes loadJob return null and load return an empty list.
     */
    fun clear() {
        preferences.edit().remove(KEY_JOB).remove(KEY).apply()
    }

    private companion object {
        const val PREFERENCES: String = "stereo_ops_maintenance_run"
        const val KEY: String = "hats_v1"
        const val KEY_JOB: String = "job_v1"
    }
}

internal fun encodeMaintenanceRun(hats: Collection<MaintenanceHatSnapshot>): String =
    JSONArray().also { array ->
        hats.forEach { hat ->
            array.put(JSONObject().apply {
                put("address", hat.address)
                put("name", hat.name)
                put("ota_checked_in_run", hat.otaCheckedInRun)
                // In org.json, putting a null value removes the key, so absent fields read back as
                // null through optIntOrNull and optLongOrNull.
                hat.requiredUploadRun?.let { put("required_upload_run", it) }
                // Upload fields are written only when an upload state exists, and the decoder
                // treats upload_state as the marker for this block.
                hat.upload.state?.let { upload ->
                    put("upload_state", upload.rawState)
                    put("sent", upload.sent)
                    put("total", upload.total)
                    put("percent", upload.percent)
                    put("queued", upload.queued)
                    put("done", upload.done)
                    put("run", upload.run)
                    put("inventory_unix_ms", upload.inventoryUnixMs)
                    put("upload_error", upload.error)
                }
                // An OTA snapshot whose state is null writes no ota_state key, so the decoder does
                // not rebuild its OTA block.
                hat.ota.state?.let { ota ->
                    put("ota_state", ota.state?.wireValue)
                    put("ota_error", ota.error)
                    put("ota_installed", ota.installed)
                    put("ota_build", ota.build)
                    put("ota_target", ota.target)
                    put("ota_target_build", ota.targetBuild)
                    put("ota_result", ota.result)
                }
            })
        }
    }.toString()

/**
 * Any parse or type failure, such as a non-numeric run, discards the whole list rather than just
 * one entry.
 */
internal fun decodeMaintenanceRun(value: String?): List<MaintenanceHatSnapshot> = runCatching {
    // This return exits decodeMaintenanceRun directly, because runCatching is inline.
    if (value.isNullOrBlank()) return emptyList()
    val array = JSONArray(value)
    buildList {
        for (index in 0 until array.length()) {
            val item = array.getJSONObject(index)
            // Entries without a non-blank address are skipped.
            val address = item.optString("address").takeIf(String::isNotBlank) ?: continue
            val rawState = item.optString("upload_state").takeIf(String::isNotBlank)
            // optString yields an empty string for a missing key, which takeIf turns into null.
            val upload = rawState?.let {
                UploadEvent(
                    kind = UploadEventKind.STATE,
                    error = item.optString("upload_error").takeIf(String::isNotBlank),
                    rawState = it,
                    run = item.optIntOrNull("run"),
                    inventoryUnixMs = item.optLongOrNull("inventory_unix_ms"),
                    queued = item.optIntOrNull("queued"),
                    done = item.optIntOrNull("done"),
                    sent = item.optLongOrNull("sent"),
                    total = item.optLongOrNull("total"),
                    percent = item.optIntOrNull("percent"),
                )
            }
            val otaState = item.optString("ota_state").takeIf(String::isNotBlank)
            val ota = otaState?.let {
                OtaEvent(
                    kind = OtaEventKind.STATE,
                    installed = item.optString("ota_installed").takeIf(String::isNotBlank),
                    build = item.optIntOrNull("ota_build"),
                    state = OtaState.fromWire(it),
                    target = item.optString("ota_target").takeIf(String::isNotBlank),
                    targetBuild = item.optIntOrNull("ota_target_build"),
                    error = item.optString("ota_error").takeIf(String::isNotBlank),
                    result = item.optString("ota_result").takeIf(String::isNotBlank),
                )
            }
            // Restored hats are always offline with the default condition and an empty Wi-Fi
            // snapshot, and a blank name becomes Receiver.
            add(MaintenanceHatSnapshot(
                address = address,
                name = item.optString("name").ifBlank { "Receiver" },
                online = false,
                wifi = WifiSnapshot(),
                upload = UploadSnapshot(state = upload),
                ota = OtaSnapshot(state = ota),
                requiredUploadRun = item.optIntOrNull("required_upload_run"),
                otaCheckedInRun = item.optBoolean("ota_checked_in_run", false),
            ))
        }
    }
}.getOrDefault(emptyList())

/**
 * getInt throws on a non-numeric value, which the runCatching in decodeMaintenanceRun turns into
 * an empty result.
 */
private fun JSONObject.optIntOrNull(name: String): Int? =
    if (has(name) && !isNull(name)) getInt(name) else null

private fun JSONObject.optLongOrNull(name: String): Long? =
    if (has(name) && !isNull(name)) getLong(name) else null

/**
 * Null or unknown names become null, and RECORD is filtered out, so a restored job is never
 * RECORD.
 */
internal fun decodeMaintenanceJob(value: String?): OperatorJob? {
    val parsed = value?.let { runCatching { OperatorJob.valueOf(it) }.getOrNull() }
    return parsed?.takeIf { it != OperatorJob.RECORD }
}

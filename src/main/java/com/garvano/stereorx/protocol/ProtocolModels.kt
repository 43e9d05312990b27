/*
 * Shared decoding helpers for receiver replies, plus the message shown when a status forbids
 * starting a recording. The OrNull readers return null for a missing or JSON-null key, but a
 * present value of the wrong type still throws JSONException.
 */
package com.garvano.stereorx.protocol

import org.json.JSONObject

/**
 * Error codes are checked before the SSD flag, so a connected SSD reporting ssd_unavailable gets
 * the unusable-SSD message rather than the wait message.
 */
fun ReceiverStatus.recordingStartBlockMessage(): String? = when {
    allowsRecordingStart -> null
    error == "ssd_unavailable" ->
        "This SSD cannot be used. Check its format or free space."
    error == "ssd_disconnected" ->
        "SSD disconnected. Recording stopped."
    ssdConnected == true ->
        "SSD connected. Wait while the receiver checks it."
    else -> "Connect an SSD to start recording."
}

internal fun ByteArray.versionedJson(): JSONObject {
    val payload = JSONObject(utf8())
    // A missing v key also throws, from getInt.
    require(payload.getInt("v") == 1) { "unsupported protocol version" }
    return payload
}

internal fun ByteArray.utf8(): String = toString(Charsets.UTF_8)

/**
 * An empty string is treated the same as an absent key.
 */
internal fun JSONObject.optStringOrNull(name: String): String? =
    if (has(name) && !isNull(name)) optString(name).takeIf { it.isNotEmpty() } else null

internal fun JSONObject.optIntOrNull(name: String): Int? =
    if (has(name) && !isNull(name)) getInt(name) else null

internal fun JSONObject.optLongOrNull(name: String): Long? =
    if (has(name) && !isNull(name)) getLong(name) else null

internal fun JSONObject.optDoubleOrNull(name: String): Double? =
    if (has(name) && !isNull(name)) getDouble(name) else null

// Accepts either a JSON boolean or a number, where any non-zero number means true.
internal fun JSONObject.optWireBoolean(name: String): Boolean? =
    if (has(name) && !isNull(name)) {
        when (val value = opt(name)) {
            is Boolean -> value
            else -> getInt(name) != 0
        }
    } else {
        null
    }

/*
 * Parses one Wi-Fi event from JSON bytes into a WifiEvent, mapping short wire keys such as req,
 * scan and err to named fields.
 */
package com.garvano.stereorx.protocol

import org.json.JSONException
import org.json.JSONObject

data class WifiEvent(
    val kind: WifiEventKind,
    val state: String? = null,
    val connected: Boolean? = null,
    val ssid: String? = null,
    val ip: String? = null,
    val requestId: Int? = null,
    val scanId: Int? = null,
    val signal: Int? = null,
    val secure: Boolean? = null,
    val count: Int? = null,
    val error: String? = null,
) {
    companion object {
        /**
         * Only the event key is required. If it is missing, getString throws JSONException, and an
         * unrecognised value makes fromWire throw NoSuchElementException.
         */
        @Throws(JSONException::class)
        fun decode(bytes: ByteArray): WifiEvent {
            val json = JSONObject(bytes.utf8())
            return WifiEvent(
                kind = WifiEventKind.fromWire(json.getString("event")),
                state = json.optStringOrNull("state"),
                connected = json.optWireBoolean("connected"),
                ssid = json.optStringOrNull("ssid"),
                ip = json.optStringOrNull("ip"),
                requestId = json.optIntOrNull("req"),
                scanId = json.optIntOrNull("scan"),
                signal = json.optIntOrNull("signal"),
                secure = json.optWireBoolean("secure"),
                count = json.optIntOrNull("count"),
                error = json.optStringOrNull("err"),
            )
        }
    }
}

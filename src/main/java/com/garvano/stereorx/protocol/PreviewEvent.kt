/*
 * Decodes a preview message into a typed event, reading short wire keys such as req, w, h and err
 * into named fields. Only event and state are read with getString; every other field goes through
 * the optional helpers and is kept as whatever they return, often null.
 */
package com.garvano.stereorx.protocol

import org.json.JSONObject

data class PreviewEvent(
    val state: PreviewReceiverState,
    val requestId: Int? = null,
    val ip: String? = null,
    val port: Int? = null,
    val token: String? = null,
    val fps: Double? = null,
    val width: Int? = null,
    val height: Int? = null,
    val transport: PreviewTransport? = null,
    val ssid: String? = null,
    val bssid: String? = null,
    val psk: String? = null,
    val error: String? = null,
) {
    companion object {
        fun decode(bytes: ByteArray): PreviewEvent {
            val json: JSONObject = bytes.versionedJson()
            // Rejects any message whose event field isn't exactly "preview", and require throws
            // IllegalArgumentException with this message; a missing event key makes getString
            // throw first.
            require(json.getString("event") == "preview") { "unsupported preview event" }
            // An unknown state string throws, and transport is decoded only when present, so an
            // absent transport stays null but an unrecognized one throws.
            return PreviewEvent(
                state = PreviewReceiverState.fromWire(json.getString("state")),
                requestId = json.optIntOrNull("req"),
                ip = json.optStringOrNull("ip"),
                port = json.optIntOrNull("port"),
                token = json.optStringOrNull("token"),
                fps = json.optDoubleOrNull("fps"),
                width = json.optIntOrNull("w"),
                height = json.optIntOrNull("h"),
                transport = json.optStringOrNull("transport")?.let { PreviewTransport.fromWire(it) },
                ssid = json.optStringOrNull("ssid"),
                bssid = json.optStringOrNull("bssid"),
                psk = json.optStringOrNull("psk"),
                error = json.optStringOrNull("err"),
            )
        }
    }
}

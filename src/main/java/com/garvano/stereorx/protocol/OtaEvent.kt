/*
 * Decodes one device payload into a flat event record. Every field except the kind is nullable and
 * stays null when its key is absent, so consumers such as the command tracker must check for null
 * before acting on a field.
 */
package com.garvano.stereorx.protocol

import org.json.JSONObject

data class OtaEvent(
    val kind: OtaEventKind,
    val requestId: Int? = null,
    val command: String? = null,
    val accepted: Boolean? = null,
    val installed: String? = null,
    val build: Int? = null,
    val state: OtaState? = null,
    val target: String? = null,
    val targetBuild: Int? = null,
    val sent: Long? = null,
    val total: Long? = null,
    val rateBps: Long? = null,
    val etaSeconds: Int? = null,
    val error: String? = null,
    val result: String? = null,
) {
    companion object {
        fun decode(bytes: ByteArray): OtaEvent {
            val json: JSONObject = bytes.versionedJson()
            return OtaEvent(
                kind = OtaEventKind.fromWire(json.getString("event")),
                requestId = json.optIntOrNull("req"),
                command = json.optStringOrNull("cmd"),
                accepted = json.optWireBoolean("accepted"),
                installed = json.optStringOrNull("installed"),
                build = json.optIntOrNull("build"),
                state = OtaState.fromWire(json.optStringOrNull("state")),
                target = json.optStringOrNull("target"),
                targetBuild = json.optIntOrNull("target_build"),
                sent = json.optLongOrNull("sent"),
                total = json.optLongOrNull("total"),
                rateBps = json.optLongOrNull("rate_bps"),
                etaSeconds = json.optIntOrNull("eta_s"),
                error = json.optStringOrNull("err"),
                result = json.optStringOrNull("result"),
            )
        }
    }
}

/*
 * Holds one decoded capture event; every field except kind may be null, since command replies and
 * state reports fill different fields.
 */
package com.garvano.stereorx.protocol

data class CaptureEvent(
    val kind: CaptureEventKind,
    val requestId: Int? = null,
    val command: String? = null,
    val accepted: Boolean? = null,
    val state: CaptureState? = null,
    val recording: Boolean? = null,
    val profile: CaptureProfile? = null,
    val exposureNs: Int? = null,
    val pulseNs: Int? = null,
    val sessionId: String? = null,
    val error: String? = null,
) {
    companion object {
        fun decode(bytes: ByteArray): CaptureEvent {
            val json = bytes.versionedJson()
            // An unknown event name makes fromWire throw, while a profile string matching no
            // CaptureProfile wireValue becomes null, which a pending Start treats as a mismatch.
            return CaptureEvent(
                kind = CaptureEventKind.fromWire(json.getString("event")),
                requestId = json.optIntOrNull("req"),
                command = json.optStringOrNull("cmd"),
                accepted = json.optWireBoolean("accepted"),
                state = CaptureState.fromWire(json.optStringOrNull("state")),
                recording = json.optWireBoolean("rec"),
                profile = json.optStringOrNull("profile")?.let { raw ->
                    CaptureProfile.entries.firstOrNull { it.wireValue == raw }
                },
                exposureNs = json.optIntOrNull("exp_ns"),
                pulseNs = json.optIntOrNull("pulse_ns"),
                sessionId = json.optStringOrNull("session"),
                error = json.optStringOrNull("err"),
            )
        }
    }
}

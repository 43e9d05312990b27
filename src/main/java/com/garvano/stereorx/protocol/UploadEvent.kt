/*
 * Decodes a JSON upload status message into one flat record in which only the event kind is
 * required and every other field is null when its key is absent. The raw "state" string is stored
 * unchanged and interpreted on demand by three getters. Each getter returns a typed state only for
 * its own event kind, so one wire key can carry three separate state vocabularies.
 */
package com.garvano.stereorx.protocol

import org.json.JSONException

/**
 * Versioned upload status event decoded from JSON.
 * Event kind and upload state are typed; unknown optional fields are ignored.
 */
@Suppress("unused")
data class UploadEvent(
    val kind: UploadEventKind,
    val requestId: Int? = null,
    val command: String? = null,
    val accepted: Boolean? = null,
    val error: String? = null,
    val listId: Int? = null,
    val id: String? = null,
    val bytes: Long? = null,
    val startedUnixMs: Long? = null,
    val stoppedUnixMs: Long? = null,
    val rawState: String? = null,
    val count: Int? = null,
    val run: Int? = null,
    val inventoryUnixMs: Long? = null,
    val internet: Boolean? = null,
    val queued: Int? = null,
    val done: Int? = null,
    val sent: Long? = null,
    val total: Long? = null,
    val percent: Int? = null,
    val rateBps: Long? = null,
    val etaSeconds: Int? = null,
    val sessionId: String? = null,
    val file: String? = null,
    val organizationSlug: String? = null,
    val organizationName: String? = null,
) {
    /**
     * Returns null for any kind other than STATE without reading rawState, so a session or partner
     * state string is never parsed as an upload state; the two getters below follow the same rule
     * for SESSION and PARTNER_STATUS.
     */
    val uploadState: UploadState?
        get() = if (kind == UploadEventKind.STATE) UploadState.fromWire(rawState) else null

    val sessionState: SessionUploadState?
        get() = if (kind == UploadEventKind.SESSION) SessionUploadState.fromWire(rawState) else null

    val partnerState: PartnerRouteState?
        get() = if (kind == UploadEventKind.PARTNER_STATUS) PartnerRouteState.fromWire(rawState) else null

    companion object {
        @Throws(JSONException::class)
        fun decode(bytes: ByteArray): UploadEvent {
            val json = bytes.versionedJson()
            // getString throws JSONException when "event" is missing. An unrecognized event name
            // makes UploadEventKind.fromWire throw NoSuchElementException, which the declared
            // JSONException does not cover.
            val eventName = json.getString("event")
            // Several properties take short wire keys: for example, percent is read from "pct",
            // etaSeconds from "eta_s" and requestId from "req".
            return UploadEvent(
                kind = UploadEventKind.fromWire(eventName),
                requestId = json.optIntOrNull("req"),
                command = json.optStringOrNull("cmd"),
                accepted = json.optWireBoolean("accepted"),
                error = json.optStringOrNull("err"),
                listId = json.optIntOrNull("list"),
                id = json.optStringOrNull("id"),
                bytes = json.optLongOrNull("bytes"),
                startedUnixMs = json.optLongOrNull("started_unix_ms"),
                stoppedUnixMs = json.optLongOrNull("stopped_unix_ms"),
                rawState = json.optStringOrNull("state"),
                count = json.optIntOrNull("count"),
                run = json.optIntOrNull("run"),
                inventoryUnixMs = json.optLongOrNull("inventory_unix_ms"),
                internet = json.optWireBoolean("internet"),
                queued = json.optIntOrNull("queued"),
                done = json.optIntOrNull("done"),
                sent = json.optLongOrNull("sent"),
                total = json.optLongOrNull("total"),
                percent = json.optIntOrNull("pct"),
                rateBps = json.optLongOrNull("rate_bps"),
                etaSeconds = json.optIntOrNull("eta_s"),
                sessionId = json.optStringOrNull("session"),
                file = json.optStringOrNull("file"),
                organizationSlug = json.optStringOrNull("organization_slug"),
                organizationName = json.optStringOrNull("organization_name"),
            )
        }
    }
}

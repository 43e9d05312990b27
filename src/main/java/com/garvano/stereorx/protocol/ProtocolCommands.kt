/*
 * Builds the command messages sent to the receiver, each as a UTF-8 encoded JSON object returned
 * as bytes. Most commands go through versioned, which adds a version of 1, the command name and a
 * request ID checked by validRequestId. start, setPartner and startPreview build those same fields
 * by hand and add one more. scanWifi and connectWifi send no version field, and scanWifi sends no
 * request ID. Bad input throws IllegalArgumentException before any JSON is built.
 */
package com.garvano.stereorx.protocol

import org.json.JSONObject

object ProtocolCommands {
    /**
     * start and startPreview both send cmd start; they differ only in carrying a profile field or
     * a transport field.
     */
    fun start(profile: CaptureProfile, requestId: Int): ByteArray =
        json(
            "v" to 1,
            "cmd" to "start",
            "req" to validRequestId(requestId),
            "profile" to profile.wireValue,
        )

    fun stop(requestId: Int): ByteArray = versioned("stop", requestId)

    fun scanWifi(): ByteArray = json("cmd" to "scan")

    /**
     * The password field is left out entirely when it is null or empty, so an open network sends
     * only cmd, ssid and req.
     */
    fun connectWifi(ssid: String, password: String?, requestId: Int): ByteArray {
        require(ssid.isNotBlank()) { "SSID must not be blank" }
        val fields = buildList<Pair<String, Any>> {
            add("cmd" to "connect")
            add("ssid" to ssid)
            add("req" to validRequestId(requestId))
            if (!password.isNullOrEmpty()) add("password" to password)
        }
        return json(*fields.toTypedArray())
    }

    fun listSessions(requestId: Int): ByteArray = versioned("list_sessions", requestId)

    fun getPartner(requestId: Int): ByteArray = versioned("get_partner", requestId)

    fun setPartner(partnerCode: String, requestId: Int): ByteArray {
        // Trimming and uppercasing happen before the check, so " ab12cd " passes and is sent as
        // AB12CD, while a code with a hyphen or under six characters throws.
        val cleaned = partnerCode.trim().uppercase()
        require(cleaned.matches(Regex("[A-Z0-9]{6,32}"))) {
            "Partner code must be 6 to 32 letters or numbers"
        }
        return json(
            "v" to 1,
            "cmd" to "set_partner",
            "req" to validRequestId(requestId),
            "partner_code" to cleaned,
        )
    }

    fun uploadAll(requestId: Int): ByteArray = versioned("upload_all", requestId)

    fun pauseUpload(requestId: Int): ByteArray = versioned("pause_upload", requestId)

    fun resumeUpload(requestId: Int): ByteArray = versioned("resume_upload", requestId)

    fun checkUpdate(requestId: Int): ByteArray = versioned("check_update", requestId)

    fun startUpdate(requestId: Int): ByteArray = versioned("start_update", requestId)

    fun startPreview(requestId: Int): ByteArray = json(
        "v" to 1,
        "cmd" to "start",
        "req" to validRequestId(requestId),
        "transport" to "h265",
    )

    fun renewPreview(requestId: Int): ByteArray = versioned("renew", requestId)

    fun directPreview(requestId: Int): ByteArray = versioned("direct", requestId)

    /**
     * Produces the same bytes as stop for the same request ID.
     */
    fun stopPreview(requestId: Int): ByteArray = versioned("stop", requestId)

    private fun versioned(command: String, requestId: Int): ByteArray =
        json("v" to 1, "cmd" to command, "req" to validRequestId(requestId))

    private fun validRequestId(value: Int): Int {
        // Zero and negative IDs throw; every positive Int passes.
        require(value in 1..Int.MAX_VALUE) { "request ID must be a positive 31-bit integer" }
        return value
    }

    private fun json(vararg fields: Pair<String, Any>): ByteArray {
        val payload = JSONObject().apply {
            fields.forEach { (name, value) -> put(name, value) }
        }
        return payload.toString().toByteArray(Charsets.UTF_8)
    }
}

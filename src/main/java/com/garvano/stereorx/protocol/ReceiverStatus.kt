package com.garvano.stereorx.protocol

import org.json.JSONObject

/** Receiver status as decoded from its JSON payload; every field is optional. */
data class ReceiverStatus(
    val recording: Boolean? = null,
    val durationSeconds: Int? = null,
    val segments: Int? = null,
    val freeGb: Double? = null,
    val ssdConnected: Boolean? = null,
    val ssdReady: Boolean? = null,
    val storageTarget: String? = null,
    val cameraPresent: Boolean? = null,
    val imuPresent: Boolean? = null,
    val ip: String? = null,
    val ssid: String? = null,
    val error: String? = null,
    val bleBonded: Boolean? = null,
    val bleSecurity: String? = null,
    val receiverEpoch: String? = null,
    val statusSequence: Long? = null,
    val capabilities: Long? = null,
) {
    /** True when the peer is bonded or operating with an explicitly open security profile. */
    val permitsApplicationReady: Boolean
        get() = bleBonded == true || bleSecurity == "open"

    /**
     * Only bit 0 of caps is checked; a missing caps value counts as 0, so preview is off.
     */
    val advertisesPreview: Boolean
        get() = ((capabilities ?: 0L) and ReceiverCapabilities.PREVIEW) != 0L

    /**
     * Exact, case-sensitive match; a missing store value gives false.
     */
    val recordsToSsd: Boolean
        get() = storageTarget == "ssd"

    /** A receiver that reports no SSD state at all may start recording; once it
     *  reports SSD attachment or readiness, the SSD must be ready. */
    val allowsRecordingStart: Boolean
        get() = when {
            // Reporting either SSD field requires ssd_ok true; for example, ssd true with ssd_ok
            // absent blocks recording.
            ssdConnected != null || ssdReady != null -> ssdReady == true
            else -> true
        }

    companion object {
        /**
         * Throws JSONException when the payload is not a JSON object.
         */
        fun decode(bytes: ByteArray): ReceiverStatus {
            val o = JSONObject(bytes.utf8())
            // status_seq is optional, but a non-numeric value throws instead of becoming null.
            return ReceiverStatus(
                recording = o.optWireBoolean("rec"),
                durationSeconds = o.optIntOrNull("dur"),
                segments = o.optIntOrNull("segs"),
                freeGb = o.optDoubleOrNull("free_gb"),
                ssdConnected = o.optWireBoolean("ssd"),
                ssdReady = o.optWireBoolean("ssd_ok"),
                storageTarget = o.optStringOrNull("store"),
                cameraPresent = o.optWireBoolean("cam"),
                imuPresent = o.optWireBoolean("imu"),
                ip = o.optStringOrNull("ip"),
                ssid = o.optStringOrNull("ssid"),
                error = o.optStringOrNull("err"),
                bleBonded = o.optWireBoolean("ble_bonded"),
                bleSecurity = o.optStringOrNull("ble_security"),
                receiverEpoch = o.optStringOrNull("receiver_epoch"),
                statusSequence = if (o.has("status_seq") && !o.isNull("status_seq")) o.getLong("status_seq") else null,
                capabilities = o.optLongOrNull("caps"),
            )
        }
    }
}

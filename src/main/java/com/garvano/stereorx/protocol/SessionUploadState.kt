/*
 * Maps upload lifecycle states to and from their wire strings, looking them up by exact string
 * match.
 */
package com.garvano.stereorx.protocol

/** Upload lifecycle states with their snake_case wire values. */
enum class SessionUploadState(val wireValue: String) {
    LOCAL("local"),
    QUEUED("queued"),
    UPLOADING("uploading"),
    PAUSING("pausing"),
    PAUSED_USER("paused_user"),
    WAITING_NETWORK("waiting_network"),
    UPLOADED("uploaded"),
    FAILED("failed");

    companion object {
        /**
         * Returns null for a null or unrecognised value, because matching is exact and
         * case-sensitive.
         */
        fun fromWire(value: String?): SessionUploadState? =
            entries.firstOrNull { it.wireValue == value }
    }
}

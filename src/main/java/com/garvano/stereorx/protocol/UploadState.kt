/*
 * Lists upload states with their wire strings, and fromWire returns null for a null or
 * unrecognised string.
 */
package com.garvano.stereorx.protocol

enum class UploadState(val wireValue: String) {
    IDLE("idle"),
    UPLOADING("uploading"),
    PAUSING("pausing"),
    PAUSED_USER("paused_user"),
    WAITING_NETWORK("waiting_network"),
    COMPLETE("complete"),
    FAILED("failed");

    companion object {
        fun fromWire(value: String?): UploadState? = entries.firstOrNull { it.wireValue == value }
    }
}

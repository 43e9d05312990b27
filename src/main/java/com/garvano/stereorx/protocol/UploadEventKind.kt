/*
 * Maps each upload event name used on the wire to a typed event kind.
 */
package com.garvano.stereorx.protocol

@Suppress("unused")
enum class UploadEventKind(val wireValue: String) {
    COMMAND("upload_command"),
    LIST_STARTED("session_list_started"),
    SESSION("session"),
    LIST_FINISHED("session_list_finished"),
    STATE("upload_state"),
    PARTNER_STATUS("partner_status");

    companion object {
        /**
         * first throws NoSuchElementException when no wireValue matches, so unknown names get no
         * default kind.
         */
        fun fromWire(value: String): UploadEventKind = entries.first { it.wireValue == value }
    }
}

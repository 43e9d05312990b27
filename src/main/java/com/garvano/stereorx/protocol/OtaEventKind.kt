/*
 * Maps the two event type strings on the wire to enum values.
 */
package com.garvano.stereorx.protocol

enum class OtaEventKind(val wireValue: String) {
    COMMAND("ota_command"),
    STATE("ota_state");

    companion object {
        /**
         * Throws NoSuchElementException for any unrecognised string.
         */
        fun fromWire(value: String): OtaEventKind = entries.first { it.wireValue == value }
    }
}

/*
 * Maps a message's event name to its kind; fromWire throws NoSuchElementException for unknown
 * names.
 */
package com.garvano.stereorx.protocol

enum class CaptureEventKind(val wireValue: String) {
    COMMAND("capture_command"),
    STATE("capture_state"),
    ;

    companion object {
        fun fromWire(value: String): CaptureEventKind = entries.first { it.wireValue == value }
    }
}

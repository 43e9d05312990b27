/*
 * Capture lifecycle states with their wire strings; fromWire returns null for a null or unknown
 * value instead of throwing.
 */
package com.garvano.stereorx.protocol

enum class CaptureState(val wireValue: String) {
    IDLE("idle"),
    APPLYING("applying"),
    RECORDING("recording"),
    STOPPING("stopping"),
    FAILED("failed"),
    ;

    companion object {
        fun fromWire(value: String?): CaptureState? = entries.firstOrNull { it.wireValue == value }
    }
}

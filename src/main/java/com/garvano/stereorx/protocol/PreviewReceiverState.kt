/*
 * Lists the preview receiver's states with their wire strings.
 */
package com.garvano.stereorx.protocol

enum class PreviewReceiverState(val wireValue: String) {
    IDLE("idle"),
    STARTING("starting"),
    READY("ready"),
    DIRECT("direct"),
    FAILED("failed");

    companion object {
        /**
         * An unknown string throws IllegalArgumentException instead of returning null, and
         * matching is exact and case-sensitive.
         */
        fun fromWire(value: String): PreviewReceiverState {
            return entries.firstOrNull { it.wireValue == value }
                ?: throw IllegalArgumentException("unsupported preview state")
        }
    }
}

/*
 * Maps the preview transport wire strings, jpeg and h265, to enum values.
 */
package com.garvano.stereorx.protocol

enum class PreviewTransport(val wireValue: String) {
    JPEG("jpeg"),
    H265("h265");

    companion object {
        /**
         * Throws IllegalArgumentException on an unrecognized string, and it takes only non-null
         * input, which PreviewEvent supplies through let.
         */
        fun fromWire(value: String): PreviewTransport {
            return entries.firstOrNull { it.wireValue == value }
                ?: throw IllegalArgumentException("unsupported preview transport")
        }
    }
}

/*
 * Capture profiles, each carrying the string used on the wire.
 */
package com.garvano.stereorx.protocol

enum class CaptureProfile(val wireValue: String) {
    INDOOR("indoor"),
    OUTDOOR("outdoor"),
}

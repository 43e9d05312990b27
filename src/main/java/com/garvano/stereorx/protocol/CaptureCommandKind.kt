/*
 * Capture commands the client can send; Start carries its profile, and wireValue is compared with
 * an event's cmd field.
 */
package com.garvano.stereorx.protocol

sealed interface CaptureCommandKind {
    val wireValue: String

    data class Start(val profile: CaptureProfile) : CaptureCommandKind {
        override val wireValue: String
            get() = "start"
    }

    data object Stop : CaptureCommandKind {
        override val wireValue: String
            get() = "stop"
    }
}

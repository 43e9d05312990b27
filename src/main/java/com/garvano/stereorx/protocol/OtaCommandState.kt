/*
 * Lifecycle states of one device command: idle, awaiting a reply for a request id, accepted, or
 * failed with a message.
 */
package com.garvano.stereorx.protocol

sealed interface OtaCommandState {
    data object Idle : OtaCommandState

    data class Requesting(val command: OtaCommandKind, val requestId: Int) : OtaCommandState

    data class Accepted(val command: OtaCommandKind, val requestId: Int) : OtaCommandState

    data class Failed(val command: OtaCommandKind, val message: String) : OtaCommandState
}

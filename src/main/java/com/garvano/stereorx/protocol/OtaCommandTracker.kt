/*
 * Advances one command through its states as decoded device events arrive. It never starts a
 * request on its own: begin must be called first, and until then every event leaves the state at
 * Idle. The events that end the cycle are a matching command reply, and then a state report. fail
 * and reset let outside code end the cycle without an event.
 */
package com.garvano.stereorx.protocol

// Tracks the device's response to one in-flight command.

class OtaCommandTracker {
    var state: OtaCommandState = OtaCommandState.Idle
        private set

    /**
     * Overwrites any current state, so starting a new command abandons one still pending.
     */
    fun begin(command: OtaCommandKind, requestId: Int) {
        state = OtaCommandState.Requesting(command, requestId)
    }

    fun ingest(event: OtaEvent) {
        state = when (val current = state) {
            is OtaCommandState.Requesting -> when (event.kind) {
                OtaEventKind.COMMAND -> {
                    // Only a reply that echoes both the same request id and the same wire command
                    // name settles the request; replies meant for other requests are ignored.
                    if (event.requestId == current.requestId && event.command == current.command.wireValue) {
                        when (event.accepted) {
                            true -> OtaCommandState.Accepted(current.command, current.requestId)
                            false -> OtaCommandState.Failed(current.command, event.error ?: "command_rejected")
                            // A matching reply with no accepted flag leaves the request pending.
                            null -> current
                        }
                    } else {
                        current
                    }
                }
                OtaEventKind.STATE -> current
            }
            is OtaCommandState.Accepted -> when (event.kind) {
                // Once the command has been accepted, any state event that carries a state returns
                // the tracker to Idle.
                OtaEventKind.STATE -> if (event.state != null) OtaCommandState.Idle else current
                OtaEventKind.COMMAND -> current
            }
            is OtaCommandState.Failed -> when (event.kind) {
                OtaEventKind.STATE -> if (event.state != null) OtaCommandState.Idle else current
                else -> current
            }
            OtaCommandState.Idle -> current
        }
    }

    fun fail(message: String) {
        state = when (val current = state) {
            is OtaCommandState.Requesting -> OtaCommandState.Failed(current.command, message)
            is OtaCommandState.Accepted -> OtaCommandState.Failed(current.command, message)
            // Failing while idle or already failed changes nothing, so the first failure message
            // is kept.
            OtaCommandState.Idle, is OtaCommandState.Failed -> current
        }
    }

    fun reset() { state = OtaCommandState.Idle }
}

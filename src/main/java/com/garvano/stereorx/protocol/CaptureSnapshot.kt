/*
 * Keeps the latest state event and command result; ingest returns a copy that replaces only the
 * slot for the event's kind.
 */
package com.garvano.stereorx.protocol

data class CaptureSnapshot(
    val state: CaptureEvent? = null,
    val lastCommandResult: CaptureEvent? = null,
) {
    fun ingest(event: CaptureEvent): CaptureSnapshot = when (event.kind) {
        CaptureEventKind.STATE -> copy(state = event)
        CaptureEventKind.COMMAND -> copy(lastCommandResult = event)
    }
}

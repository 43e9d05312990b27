/*
 * Keeps the latest state event and latest command-result event, replacing only the slot that
 * matches each ingested event's kind.
 */
package com.garvano.stereorx.protocol

data class OtaSnapshot(
    val state: OtaEvent? = null,
    val lastCommandResult: OtaEvent? = null,
) {
    fun ingest(event: OtaEvent): OtaSnapshot = when (event.kind) {
        OtaEventKind.STATE -> copy(state = event)
        OtaEventKind.COMMAND -> copy(lastCommandResult = event)
    }
}

/*
 * Folds a stream of upload events into an immutable snapshot, and each ingest call returns a new
 * copy. State, command and partner events simply overwrite their own slot. Session listing is a
 * three-step exchange: a list start opens staging, session events add to it, and a matching finish
 * publishes the staged list as sessions. Events that carry a different list id, or that arrive
 * while no listing is open, leave the snapshot unchanged.
 */
package com.garvano.stereorx.protocol

data class UploadSnapshot(
    val sessions: List<ReceiverSession> = emptyList(),
    val activeListId: Int? = null,
    val listing: Boolean = false,
    val state: UploadEvent? = null,
    val lastCommandResult: UploadEvent? = null,
    val partner: UploadEvent? = null,
    internal val stagedSessions: List<ReceiverSession> = emptyList(),
) {
    fun ingest(event: UploadEvent): UploadSnapshot = when (event.kind) {
        UploadEventKind.STATE -> copy(state = event)
        UploadEventKind.COMMAND -> copy(lastCommandResult = event)
        UploadEventKind.PARTNER_STATUS -> copy(partner = event)
        UploadEventKind.LIST_STARTED -> {
            val listId = event.listId ?: return this
            // A repeated start for the list already being staged is ignored, so its staged entries
            // are kept. A start with any other id restarts staging and drops the earlier entries.
            if (listing && activeListId == listId) {
                this
            } else {
                copy(activeListId = listId, listing = true, stagedSessions = emptyList())
            }
        }
        UploadEventKind.SESSION -> {
            val id = event.id
            val bytes = event.bytes
            val sessionState = event.sessionState
            // Sessions that lack an id, bytes or state, or that belong to another list, are
            // dropped without error.
            if (!listing || event.listId != activeListId || id == null || bytes == null || sessionState == null) {
                this
            } else {
                val session = ReceiverSession(
                    id = id,
                    bytes = bytes,
                    startedUnixMs = event.startedUnixMs,
                    stoppedUnixMs = event.stoppedUnixMs,
                    state = sessionState,
                )
                // A repeated id replaces the earlier staged entry.
                copy(stagedSessions = stagedSessions.filterNot { it.id == session.id } + session)
            }
        }
        UploadEventKind.LIST_FINISHED -> {
            // A null count never equals the list size, so such a finish is ignored. For example, a
            // count of 3 with 2 staged sessions also leaves listing open.
            val expectedCount = event.count
            // The staged list is only published when the announced count matches.
            if (!listing || event.listId != activeListId || expectedCount != stagedSessions.size) {
                this
            } else {
                copy(
                    sessions = stagedSessions,
                    activeListId = null,
                    listing = false,
                    stagedSessions = emptyList(),
                )
            }
        }
    }
}

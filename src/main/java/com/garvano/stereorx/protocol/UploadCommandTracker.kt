/*
 * Tracks one upload command from request to confirmation by folding incoming UploadEvents into a
 * single UploadCommandState. A caller starts with begin, then feeds events to ingest: a matching
 * COMMAND reply moves Requesting to Accepted or Failed, and a STATE event showing the expected
 * upload state moves Accepted back to Idle. fail forces an in-flight command to Failed, and reset
 * returns to Idle from any state.
 */
package com.garvano.stereorx.protocol

class UploadCommandTracker {
    var state: UploadCommandState = UploadCommandState.Idle
        private set

    fun begin(command: UploadCommandKind, requestId: Int) {
        state = UploadCommandState.Requesting(command, requestId)
    }

    fun ingest(event: UploadEvent) {
        state =
            when (val current = state) {
                is UploadCommandState.Requesting -> {
                    // A reply counts only when its kind, request id and command wire value all
                    // match, so stale or unrelated replies leave the state unchanged.
                    if (event.kind == UploadEventKind.COMMAND &&
                        event.requestId == current.requestId &&
                        event.command == current.command.wireValue
                    ) {
                        when (event.accepted) {
                            true -> UploadCommandState.Accepted(current.command, current.requestId)
                            false ->
                                UploadCommandState.Failed(
                                    command = current.command,
                                    message = event.error ?: "command_rejected",
                                )

                            // A reply with no accepted flag is not a verdict, so the tracker keeps
                            // waiting.
                            null -> current
                        }
                    } else {
                        current
                    }
                }

                is UploadCommandState.Accepted -> {
                    if (reachedExpectedState(current.command, event)) {
                        UploadCommandState.Idle
                    } else {
                        current
                    }
                }

                // Idle and Failed ignore all events; only begin or reset moves the tracker out of
                // Failed.
                UploadCommandState.Idle,
                is UploadCommandState.Failed,
                -> current
            }
    }

    fun fail(message: String) {
        state =
            when (val current = state) {
                is UploadCommandState.Requesting -> UploadCommandState.Failed(current.command, message)
                is UploadCommandState.Accepted -> UploadCommandState.Failed(current.command, message)
                UploadCommandState.Idle,
                is UploadCommandState.Failed,
                -> current
            }
    }

    fun reset() {
        state = UploadCommandState.Idle
    }

    private fun reachedExpectedState(
        command: UploadCommandKind,
        event: UploadEvent,
    ): Boolean {
        if (event.kind != UploadEventKind.STATE) return false
        // For example, PAUSE finishes only when a STATE event reports PAUSED_USER, while
        // UPLOAD_ALL and RESUME also finish on FAILED, so returning to Idle does not mean the
        // upload succeeded.
        return when (command) {
            UploadCommandKind.UPLOAD_ALL,
            UploadCommandKind.RESUME,
            ->
                event.uploadState in
                    setOf(
                        UploadState.UPLOADING,
                        UploadState.WAITING_NETWORK,
                        UploadState.COMPLETE,
                        UploadState.FAILED,
                    )
            UploadCommandKind.PAUSE ->
                event.uploadState == UploadState.PAUSED_USER
        }
    }
}

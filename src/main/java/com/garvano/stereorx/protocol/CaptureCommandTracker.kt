/*
 * Follows one outstanding capture command until device events settle it. A request stores a
 * pending intent and an in-progress state, ingest moves it to Idle or Failed, and
 * nextReconnectRetry replays the same intent a bounded number of times.
 */
package com.garvano.stereorx.protocol

class CaptureCommandTracker(
    private val maxReconnectRetries: Int = 3,
) {
    var state: CaptureCommandState = CaptureCommandState.Idle
        private set
    var pending: CaptureCommandIntent? = null
        private set
    var reconnectRetries: Int = 0
        private set

    fun requestStart(profile: CaptureProfile, requestId: Int) {
        pending = CaptureCommandIntent(CaptureCommandKind.Start(profile), requestId)
        state = CaptureCommandState.Starting(profile)
        reconnectRetries = 0
    }

    fun requestStop(requestId: Int) {
        pending = CaptureCommandIntent(CaptureCommandKind.Stop, requestId)
        state = CaptureCommandState.Stopping
        reconnectRetries = 0
    }

    /**
     * Events with a null or different req are dropped, so a late reply to an older request cannot
     * settle the current one.
     */
    fun ingest(event: CaptureEvent) {
        val current = pending ?: return
        if (event.requestId != current.requestId) return

        when (event.kind) {
            CaptureEventKind.COMMAND -> {
                if (event.command != current.kind.wireValue) return
                // Only an explicit accepted=false fails; true or missing acceptance keeps waiting
                // for a state event.
                if (event.accepted == false) fail(captureOperatorMessage(event.error ?: "capture_command_rejected"))
            }
            CaptureEventKind.STATE -> {
                if (event.state == CaptureState.FAILED) {
                    fail(captureOperatorMessage(event.error ?: "capture_failed"))
                    return
                }
                // Start settles only on RECORDING with rec true, the requested profile and both
                // exp_ns and pulse_ns; another profile keeps waiting.
                when (val kind = current.kind) {
                    is CaptureCommandKind.Start ->
                        if (event.state == CaptureState.RECORDING && event.recording == true &&
                            event.profile == kind.profile && event.exposureNs != null && event.pulseNs != null
                        ) {
                            resolve()
                        }
                    CaptureCommandKind.Stop ->
                        if (event.state == CaptureState.IDLE && event.recording == false) resolve()
                }
            }
            else -> Unit
        }
    }

    /**
     * With the default limit of 3, this returns the pending intent three times and then null; a
     * new request or resolve sets the count back to 0.
     */
    fun nextReconnectRetry(): CaptureCommandIntent? {
        val current = pending ?: return null
        if (reconnectRetries >= maxReconnectRetries) return null
        reconnectRetries += 1
        return current
    }

    fun fail(message: String) {
        state = CaptureCommandState.Failed(message)
        pending = null
    }

    fun reset() {
        resolve()
    }

    private fun resolve() {
        state = CaptureCommandState.Idle
        pending = null
        reconnectRetries = 0
    }
}

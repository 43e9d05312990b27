/*
 * Runs a receiver's live preview from UI and receiver signals. setVisible, setForeground and
 * updateReceiver feed reconcile, which activates or deactivates the preview and sends start or
 * stop commands through sendCommand. Replies come back through ingest and are matched by request
 * id. A READY reply builds a PreviewSession, starts a frame loop (polling frameSource, or
 * nativePlayer for H265) and schedules renewal. Timeouts, stale polls and failures escalate
 * through bounded start retries, session recovery and an optional direct network route from
 * directNetworkAcquirer. Every step publishes a PreviewUiState on state and records transitions
 * and failures to diagnostics.
 */
package com.garvano.stereorx.preview

import android.view.Surface
import com.garvano.stereorx.diagnostics.DiagnosticEvent
import com.garvano.stereorx.diagnostics.DiagnosticField
import com.garvano.stereorx.diagnostics.DiagnosticRecorder
import com.garvano.stereorx.diagnostics.NoOpDiagnosticRecorder
import com.garvano.stereorx.protocol.PreviewEvent
import com.garvano.stereorx.protocol.PreviewReceiverState
import com.garvano.stereorx.protocol.PreviewTransport
import com.garvano.stereorx.protocol.ProtocolCommands
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.jvm.internal.Ref

const val RECEIVER_FIRST_FRAME_BOUND_MS = 12_000L

/**
 * Evaluates to 13_000 ms, one second above RECEIVER_FIRST_FRAME_BOUND_MS.
 */
const val DEFAULT_START_RESPONSE_TIMEOUT_MS = RECEIVER_FIRST_FRAME_BOUND_MS + 1_000L

const val PREVIEW_PROGRESS_MILESTONES = 4

/**
 * sendCommand returning false counts as a failed send. When readStatus is null, no response probes
 * run. nextRequestId supplies a fresh id for every start, renew, direct and stop command.
 */
class PreviewCoordinator(
    private val scope: CoroutineScope,
    private val sendCommand: suspend (ByteArray) -> Boolean,
    private val readStatus: (suspend () -> Boolean)? = null,
    private val nextRequestId: () -> Int,
    private val frameSource: PreviewFrameSource = PreviewFrameClient(),
    private val nativePlayer: NativePreviewPlayer = MediaCodecH265PreviewPlayer(),
    private val directNetworkAcquirer: DirectPreviewNetworkAcquirer = UnsupportedDirectPreviewNetworkAcquirer,
    private val timing: PreviewTiming = PreviewTiming(),
    private val diagnostics: DiagnosticRecorder = NoOpDiagnosticRecorder
) {
    /**
     * Stays Unsupported until the first reconcile publishes something else.
     */
    private val _state = MutableStateFlow<PreviewUiState>(PreviewUiState.Unsupported)
    val state: StateFlow<PreviewUiState> = _state.asStateFlow()

    /**
     * Ids of start and renew commands whose READY or FAILED reply is still awaited. ingest ignores
     * session replies whose id is not here. The set is cleared on each new session request, on
     * deactivate, and when recovery or the direct route gives up.
     */
    private val pendingSessionRequests = mutableSetOf<Int>()
    private var visible = false
    private var foreground = false
    private var receiverReady = false
    private var supported = false
    /**
     * True from the moment reconcile starts a session until deactivate. Nearly every launched
     * coroutine checks it before acting, so clearing it stops pending work from taking effect.
     */
    private var active = false
    /**
     * Set once by close; after that the public setters return early.
     */
    private var closed = false
    private var commandJob: Job? = null
    private var renewalJob: Job? = null
    private var frameJob: Job? = null
    private var responseProbeJob: Job? = null
    /**
     * Lets cancelResponseProbe(id) cancel the probe only when it belongs to that request.
     */
    private var responseProbeRequestId: Int? = null
    private var startResponseJob: Job? = null
    /**
     * The start request being timed by startResponseJob. A timeout or reply for any other id is
     * ignored.
     */
    private var currentStartRequestId: Int? = null
    private var directCommandJob: Job? = null
    private var directResponseJob: Job? = null
    /**
     * Id of the outstanding direct-route command. While it is non-null, no second direct request
     * is made, and ingest routes events with this id to the direct branch.
     */
    private var currentDirectRequestId: Int? = null
    private var directAcquisitionJob: Job? = null
    /**
     * Non-null while a network acquisition is in flight. During that time, READY replies do not
     * start a frame loop, and a finished acquisition discards its result if this id has changed.
     */
    private var directAcquisitionRequestId: Int? = null
    private var networkLossJob: Job? = null
    /**
     * Set together with directLease on a successful acquisition and cleared together with it in
     * releaseDirectNetwork. withDirectRouteIfAvailable needs both.
     */
    private var directOffer: DirectPreviewNetworkOffer? = null
    private var directLease: PreviewNetworkLease? = null
    /**
     * Counts direct requests against directFallbackLimit. It is reset on activation, on manual
     * retry and whenever a frame is presented or first rendered.
     */
    private var directFallbackAttempts = 0
    private var session: PreviewSession? = null
    /**
     * Most recent live frame. It is carried into Loading and NeedsNearbyAccess states so the UI
     * can keep showing it. framePresented and frameDecodeFailed compare against it by identity, so
     * reports about older frames are ignored.
     */
    private var lastFrame: PreviewFrame? = null
    private var startTimeoutRetries = 0
    private var sessionRecoveryAttempts = 0
    private var consecutiveDecodeFailures = 0

    fun setVisible(value: Boolean) {
        // Repeated values are dropped, so reconcile runs only on a real change.
        if (visible == value || closed) return
        visible = value
        diagnostics.record(DiagnosticEvent.PREVIEW_LIFECYCLE, DiagnosticField.ACTION to "visibility_changed", DiagnosticField.VISIBLE to visible)
        reconcile()
    }

    fun setForeground(value: Boolean) {
        if (foreground == value || closed) return
        foreground = value
        diagnostics.record(DiagnosticEvent.PREVIEW_LIFECYCLE, DiagnosticField.ACTION to "foreground_changed", DiagnosticField.FOREGROUND to foreground)
        reconcile()
    }

    fun updateReceiver(ready: Boolean, supportsPreview: Boolean) {
        // Reconciles only when either flag actually changes.
        if (closed || (receiverReady == ready && supported == supportsPreview)) return
        receiverReady = ready
        supported = supportsPreview
        diagnostics.record(
            DiagnosticEvent.PREVIEW_LIFECYCLE,
            DiagnosticField.ACTION to "receiver_changed",
            DiagnosticField.RECEIVER_READY to receiverReady,
            DiagnosticField.PREVIEW_SUPPORTED to supported
        )
        reconcile()
    }

    /**
     * Events without a request id are dropped. The direct id is checked first because direct
     * requests are never added to pendingSessionRequests. Any other state reported for the direct
     * request is ignored.
     */
    fun ingest(event: PreviewEvent) {
        if (!active || closed) return
        val eventId = event.requestId ?: return
        val directId = currentDirectRequestId
        if (directId != null && eventId == directId) {
            when (event.state) {
                PreviewReceiverState.DIRECT -> {
                    clearDirectResponseWait()
                    // Null when any of ip, port, ssid, bssid or psk is missing, or when building
                    // the offer throws.
                    val offer = event.toDirectOfferOrNull()
                    if (offer == null) {
                        becomeDirectUnavailable("direct_offer_incomplete", eventId)
                    } else {
                        acquireDirectNetwork(eventId, offer)
                    }
                }
                PreviewReceiverState.FAILED -> {
                    clearDirectResponseWait()
                    becomeDirectUnavailable("direct_receiver_failed", eventId)
                }
                else -> Unit
            }
            return
        }
        if (!pendingSessionRequests.contains(eventId)) return
        when (event.state) {
            PreviewReceiverState.STARTING -> {
                // STARTING moves the UI back to session loading only while no session exists, so a
                // renewal's STARTING does not interrupt a running stream.
                if (session == null) {
                    publishWaitingState()
                }
            }
            PreviewReceiverState.READY -> {
                cancelResponseProbe(eventId)
                pendingSessionRequests.remove(eventId)
                // Only the current start request clears the start timeout and resets the retry
                // budget. A renewal's READY leaves both alone.
                if (eventId == currentStartRequestId) {
                    clearStartResponseWait()
                    startTimeoutRetries = 0
                }
                // A READY reply missing ip, port or token tears down the media and the direct
                // route, then shows Unavailable.
                val nextSession = event.toSessionOrNull() ?: run {
                    cancelDirectTransport("receiver_session_incomplete")
                    stopMediaJobs()
                    session = null
                    recordFailure("receiver_session_incomplete", eventId)
                    publishState(PreviewUiState.Unavailable, "receiver_session_incomplete")
                    return
                }
                // If a direct lease is already held (for example, preserved across a restart), the
                // new session is rewritten to use the offer's address and the lease's connection
                // factory.
                val directSession = nextSession.withDirectRouteIfAvailable()
                // A renewal that yields a session equal to the current one keeps the running frame
                // loop; only the renewal timer is rescheduled.
                if (session != directSession) {
                    diagnostics.record(DiagnosticEvent.PREVIEW_LIFECYCLE, DiagnosticField.ACTION to "session_ready", DiagnosticField.REQUEST_ID to eventId)
                    session = directSession
                    // While an acquisition is in flight, the acquisition job starts the frame loop
                    // itself after switching routes.
                    if (directAcquisitionRequestId == null) {
                        // A Live state is not replaced by loading, so a new session does not blank
                        // a stream that is already showing.
                        if (_state.value !is PreviewUiState.Live) {
                            publishLoading(
                                if (directSession.connectionFactory == null) PreviewProgressStage.VIDEO_CONNECTION else PreviewProgressStage.FIRST_FRAME,
                                "session_ready"
                            )
                        }
                        launchFrameLoop(directSession)
                    }
                }
                // Rescheduled on every READY, including renewal replies, so each renewal pushes
                // the next one renewAfterMs further out.
                launchRenewal(directSession)
            }
            PreviewReceiverState.FAILED -> {
                cancelResponseProbe(eventId)
                pendingSessionRequests.remove(eventId)
                if (eventId == currentStartRequestId) clearStartResponseWait()
                cancelDirectTransport("receiver_reported_failed")
                stopMediaJobs()
                session = null
                recordFailure("receiver_reported_failed", eventId)
                publishState(PreviewUiState.Unavailable, "receiver_reported_failed")
            }
            else -> Unit
        }
    }

    fun retry() {
        // A manual retry resets the recovery, fallback and start-timeout budgets. It counts as a
        // reconnect only if a frame was ever shown.
        if (active && receiverReady && supported && !closed) {
            diagnostics.record(DiagnosticEvent.PREVIEW_LIFECYCLE, DiagnosticField.ACTION to "manual_retry")
            sessionRecoveryAttempts = 0
            directFallbackAttempts = 0
            requestNewSession(lastFrame != null, resetRetryBudget = true)
        }
    }

    fun setVideoSurface(surface: Surface?) {
        // Passed straight to the player whether or not preview is active.
        nativePlayer.setSurface(surface)
    }

    fun framePresented(frame: PreviewFrame) {
        // The identity check means only the newest frame resets the failure counters.
        if (active && lastFrame === frame) {
            sessionRecoveryAttempts = 0
            consecutiveDecodeFailures = 0
            directFallbackAttempts = 0
        }
    }

    fun frameDecodeFailed(frame: PreviewFrame) {
        if (active && lastFrame === frame) {
            consecutiveDecodeFailures += 1
            recordFailure("frame_decode_failed", attempt = consecutiveDecodeFailures, frameSequence = frame.sequence)
            publishLoading(PreviewProgressStage.FIRST_FRAME, "frame_decode_failed")
            // With decodeFailureLimit 2, the second consecutive failure triggers a session
            // recovery; each failure also shows loading.
            if (consecutiveDecodeFailures >= timing.decodeFailureLimit) {
                recoverSessionOrBecomeUnavailable()
            }
        }
    }

    fun close() {
        // Stop is sent only if the receiver is ready and supports preview; deactivate further
        // requires that preview was active. No new state is published.
        if (closed) return
        closed = true
        diagnostics.record(DiagnosticEvent.PREVIEW_LIFECYCLE, DiagnosticField.ACTION to "coordinator_closed")
        deactivate(sendStop = receiverReady && supported)
    }

    /**
     * The checks run in a fixed order: hidden or backgrounded, receiver not ready, preview
     * unsupported, then activate. Each earlier condition overrides the later ones.
     */
    private fun reconcile() {
        if (!visible || !foreground) {
            // A stop command goes out only if a session was running against a ready, supporting
            // receiver.
            deactivate(sendStop = active && receiverReady && supported)
            publishState(
                if (supported) PreviewUiState.Loading(PreviewProgressStage.PREVIEW_SESSION, lastFrame) else PreviewUiState.Unsupported,
                if (!visible) "screen_hidden" else "app_background"
            )
            return
        }
        if (!receiverReady) {
            deactivate(sendStop = false)
            publishLoading(PreviewProgressStage.RECEIVER_CONNECTION, "receiver_not_ready")
            return
        }
        if (!supported) {
            deactivate(sendStop = false)
            publishState(PreviewUiState.Unsupported, "receiver_does_not_support_preview")
            return
        }
        // An already active preview is left alone, so repeated reconciles do not restart the
        // session.
        if (!active) {
            active = true
            directFallbackAttempts = 0
            requestNewSession(reconnecting = lastFrame != null)
        }
    }

    /**
     * Tears down the current session, then sends a new start. The new id is registered in
     * currentStartRequestId and pendingSessionRequests before the send coroutine launches, so a
     * fast reply is still matched.
     */
    private fun requestNewSession(
        reconnecting: Boolean,
        resetRetryBudget: Boolean = true,
        preserveDirectRoute: Boolean = false
    ) {
        // No-op once deactivated, which stops retries and recoveries that finish after the preview
        // was hidden.
        if (!active) return
        if (resetRetryBudget) startTimeoutRetries = 0
        consecutiveDecodeFailures = 0
        cancelResponseProbe()
        // The lease is kept only when both lease and offer exist. Otherwise every direct step is
        // cancelled and the lease is closed.
        if (preserveDirectRoute && directLease != null && directOffer != null) {
            diagnostics.record(DiagnosticEvent.PREVIEW_LIFECYCLE, DiagnosticField.ACTION to "direct_route_preserved", DiagnosticField.REASON to "session_restarted")
        } else {
            cancelDirectTransport("session_restarted")
        }
        clearStartResponseWait()
        stopMediaJobs()
        session = null
        pendingSessionRequests.clear()
        publishLoading(
            PreviewProgressStage.PREVIEW_SESSION,
            reason = if (reconnecting) "session_restart_requested" else "session_start_requested",
            retryAttempt = startTimeoutRetries
        )
        val requestId = nextRequestId()
        diagnostics.record(DiagnosticEvent.PREVIEW_LIFECYCLE, DiagnosticField.ACTION to "start_requested", DiagnosticField.REQUEST_ID to requestId, DiagnosticField.ATTEMPT to startTimeoutRetries)
        currentStartRequestId = requestId
        pendingSessionRequests += requestId
        // The timeout and a failed send both call handleMissingStartResponse. Whichever runs first
        // clears currentStartRequestId, so the other becomes a no-op.
        startResponseJob = scope.launch {
            delay(timing.startResponseTimeoutMs)
            handleMissingStartResponse(requestId)
        }
        // Cancels a send still running for an earlier start request.
        commandJob?.cancel()
        commandJob = scope.launch {
            val sent = sendCommand(ProtocolCommands.startPreview(requestId))
            if (!sent && active) {
                handleMissingStartResponse(requestId)
            } else if (sent) {
                // A probe is started only after a successful send. It polls status while the id is
                // still pending.
                launchResponseProbe(requestId, NewSessionRequestPending(this@PreviewCoordinator, requestId))
            }
        }
    }

    private fun handleMissingStartResponse(requestId: Int) {
        // Ignores timeouts for requests that are no longer current, including ones already
        // answered or superseded.
        if (!active || currentStartRequestId != requestId) return
        cancelResponseProbe(requestId)
        pendingSessionRequests.remove(requestId)
        clearStartResponseWait()
        // With startRetryLimit 1, two start requests go out in total. The first timeout
        // records attempt 1 and retries; the second records attempt 2 and gives up.
        if (startTimeoutRetries < timing.startRetryLimit) {
            recordFailure("start_response_timeout", requestId, attempt = startTimeoutRetries + 1)
            startTimeoutRetries += 1
            // The retry keeps the direct route if a lease is held, so the new session goes
            // straight to the direct address.
            requestNewSession(reconnecting = true, resetRetryBudget = false, preserveDirectRoute = directLease != null)
        } else {
            // Exhausted: the direct route is released and the UI shows Unavailable. The session
            // was already cleared by requestNewSession.
            cancelDirectTransport("start_response_timeout_exhausted")
            recordFailure("start_response_timeout_exhausted", requestId, attempt = startTimeoutRetries + 1)
            publishState(PreviewUiState.Unavailable, "start_response_timeout_exhausted")
        }
    }

    /**
     * Only one renewal job exists at a time. After renewAfterMs it sends a renew command with a
     * fresh pending id. The READY reply goes through ingest, which calls launchRenewal again.
     */
    private fun launchRenewal(expectedSession: PreviewSession) {
        renewalJob?.cancel()
        renewalJob = scope.launch {
            delay(timing.renewAfterMs)
            // Skips the renewal if preview stopped or the session was replaced during the delay.
            if (!active || session != expectedSession) return@launch
            val requestId = nextRequestId()
            pendingSessionRequests += requestId
            val sent = sendCommand(ProtocolCommands.renewPreview(requestId))
            // A failed renew send counts toward session recovery rather than being retried.
            if (!sent && active && session == expectedSession) {
                pendingSessionRequests.remove(requestId)
                recordFailure("renew_command_failed", requestId)
                recoverSessionOrBecomeUnavailable()
            } else if (sent) {
                launchResponseProbe(requestId, RenewalRequestPending(this@PreviewCoordinator, requestId))
            }
        }
    }

    /**
     * H265 sessions use the native player. Every other transport is polled through frameSource.
     * stalePolls counts polls that did not yield a newer frame and resets to 0 on an advancing
     * one.
     */
    private fun launchFrameLoop(expectedSession: PreviewSession) {
        if (expectedSession.transport == PreviewTransport.H265) {
            launchNativeStreamLoop(expectedSession)
            return
        }
        frameJob?.cancel()
        frameJob = scope.launch {
            var lastSequence: Long? = null
            var stalePolls = 0
            // Counts endpoint failures only until the endpoint has answered once.
            var consecutiveFailures = 0
            var reason = "none"
            var endpointReached = false
            while (active && session == expectedSession) {
                when (val result = frameSource.fetch(expectedSession, lastSequence)) {
                    is PreviewFetchResult.Frame -> {
                        // The first frame is always accepted. With lastSequence 7, a frame with
                        // sequence 7 is counted as stale, and sequence 8 goes live.
                        stalePolls = if (lastSequence != null && result.value.sequence <= lastSequence) {
                            reason = "non_advancing_frame"
                            stalePolls + 1
                        } else {
                            lastSequence = result.value.sequence
                            lastFrame = result.value
                            publishState(PreviewUiState.Live(result.value), "frame_received")
                            reason = "none"
                            0
                        }
                        // Any answer from the endpoint marks it reached, which disables the direct
                        // fallback for the rest of this loop.
                        endpointReached = true
                    }
                    // This branch has no delay, so the next fetch follows at once; any pacing
                    // comes from frameSource.fetch.
                    PreviewFetchResult.NoNewFrame -> {
                        stalePolls += 1
                        reason = "no_new_frame"
                        endpointReached = true
                        publishFirstFrameWaitIfLoading("preview_endpoint_ready")
                    }
                    PreviewFetchResult.ReceiverUnavailable -> {
                        stalePolls += 1
                        reason = "receiver_unavailable"
                        endpointReached = true
                        publishFirstFrameWaitIfLoading("preview_endpoint_busy")
                        delay(timing.retryDelayMs)
                    }
                    // Expiry skips the stale counting and recovers at once.
                    PreviewFetchResult.SessionExpired -> {
                        recordFailure("session_expired", frameSequence = lastSequence)
                        recoverSessionOrBecomeUnavailable()
                        return@launch
                    }
                    PreviewFetchResult.EndpointUnavailable -> {
                        stalePolls += 1
                        if (!endpointReached) consecutiveFailures += 1
                        reason = "endpoint_unavailable"
                        // The fallback is tried only before the endpoint has ever answered. With
                        // directFallbackFailureLimit 3, the third failure requests a direct route.
                        // If the route is not eligible, the loop keeps retrying after
                        // retryDelayMs.
                        if (!endpointReached && consecutiveFailures >= timing.directFallbackFailureLimit &&
                            requestDirectRouteIfEligible(expectedSession)) {
                            return@launch
                        }
                        delay(timing.retryDelayMs)
                    }
                    PreviewFetchResult.RetryableFailure -> {
                        stalePolls += 1
                        if (!endpointReached) consecutiveFailures += 1
                        reason = "retryable_fetch_failure"
                        if (!endpointReached && consecutiveFailures >= timing.directFallbackFailureLimit &&
                            requestDirectRouteIfEligible(expectedSession)) {
                            return@launch
                        }
                        delay(timing.retryDelayMs)
                    }
                }
                // Equality, not >=, so the stall is recorded and published once per run of stale
                // polls while the count keeps rising toward restartFailureLimit. With
                // stalePollLimit 3 and restartFailureLimit 6, loading shows at the third stale
                // poll and the session restarts at the sixth.
                if (stalePolls == timing.stalePollLimit) {
                    recordFailure(reason, attempt = stalePolls, frameSequence = lastSequence)
                    publishLoading(
                        if (endpointReached) PreviewProgressStage.FIRST_FRAME else PreviewProgressStage.VIDEO_CONNECTION,
                        reason
                    )
                }
                // Reaching restartFailureLimit ends this loop and hands over to session recovery.
                if (stalePolls >= timing.restartFailureLimit) {
                    recordFailure("${reason}_restart_threshold", attempt = stalePolls, frameSequence = lastSequence)
                    recoverSessionOrBecomeUnavailable()
                    return@launch
                }
            }
        }
    }

    /**
     * nativePlayer.play runs one stream attempt and returns a result. During play,
     * NativeStreamEventHandler shares the endpointReached and interruptions refs with this loop
     * and zeroes interruptions on a rendered first frame.
     */
    private fun launchNativeStreamLoop(expectedSession: PreviewSession) {
        frameJob?.cancel()
        frameJob = scope.launch {
            val interruptions = Ref.IntRef()
            val endpointReached = Ref.BooleanRef()
            while (active && session == expectedSession) {
                val result = nativePlayer.play(
                    expectedSession,
                    NativeStreamEventHandler(this@PreviewCoordinator, expectedSession, endpointReached, interruptions),
                )
                // Checked again after play returns, because preview may have stopped or the
                // session may have changed while playing.
                if (!active || session != expectedSession) return@launch
                when (result) {
                    NativePreviewResult.SessionExpired -> {
                        recordFailure("native_session_expired")
                        recoverSessionOrBecomeUnavailable()
                        return@launch
                    }
                    NativePreviewResult.EndpointUnavailable -> {
                        interruptions.element += 1
                        if (!endpointReached.element && interruptions.element >= timing.directFallbackFailureLimit && requestDirectRouteIfEligible(expectedSession)) return@launch
                    }
                    NativePreviewResult.ReceiverUnavailable -> {
                        // A receiver-busy result marks the endpoint reached, which rules out the
                        // direct fallback from then on.
                        endpointReached.element = true
                        interruptions.element += 1
                    }
                    NativePreviewResult.RetryableFailure -> interruptions.element += 1
                    else -> Unit
                }
                // Same once-only equality rule as the polling loop's stale check.
                if (interruptions.element == timing.stalePollLimit) {
                    recordFailure(
                        "native_stream_interrupted",
                        attempt = interruptions.element,
                        frameSequence = lastFrame?.sequence
                    )
                    publishLoading(
                        if (endpointReached.element) {
                            PreviewProgressStage.FIRST_FRAME
                        } else {
                            PreviewProgressStage.VIDEO_CONNECTION
                        },
                        "native_stream_interrupted"
                    )
                }
                if (interruptions.element >= timing.restartFailureLimit) {
                    recordFailure(
                        "native_stream_restart_threshold",
                        attempt = interruptions.element,
                        frameSequence = lastFrame?.sequence
                    )
                    recoverSessionOrBecomeUnavailable()
                    return@launch
                }
                // Every pass waits retryDelayMs before replaying, including for results that add
                // no interruption.
                delay(timing.retryDelayMs)
            }
        }
    }

    /**
     * With sessionRecoveryLimit 2, the first two calls restart the session and the third shows
     * Unavailable. The count is reset by a presented or first-rendered frame and by retry.
     */
    private fun recoverSessionOrBecomeUnavailable() {
        if (sessionRecoveryAttempts >= timing.sessionRecoveryLimit) {
            cancelDirectTransport("session_recovery_exhausted")
            stopMediaJobs()
            session = null
            pendingSessionRequests.clear()
            recordFailure("session_recovery_exhausted", attempt = sessionRecoveryAttempts)
            publishState(PreviewUiState.Unavailable, "session_recovery_exhausted")
        } else {
            sessionRecoveryAttempts += 1
            diagnostics.record(DiagnosticEvent.PREVIEW_LIFECYCLE, DiagnosticField.ACTION to "session_recovery", DiagnosticField.ATTEMPT to sessionRecoveryAttempts)
            // Tries to keep a held direct lease, so recovery does not repeat the network
            // acquisition.
            requestNewSession(reconnecting = true, resetRetryBudget = true, preserveDirectRoute = true)
        }
    }

    private fun deactivate(sendStop: Boolean) {
        val wasActive = active
        // Cleared first so every running coroutine and callback sees an inactive preview before
        // jobs are cancelled.
        active = false
        commandJob?.cancel()
        commandJob = null
        cancelResponseProbe()
        cancelDirectTransport("preview_deactivated")
        clearStartResponseWait()
        stopMediaJobs()
        session = null
        pendingSessionRequests.clear()
        if (wasActive && sendStop) {
            val requestId = nextRequestId()
            diagnostics.record(DiagnosticEvent.PREVIEW_LIFECYCLE, DiagnosticField.ACTION to "stop_requested", DiagnosticField.REQUEST_ID to requestId)
            // The stop uses a fresh id and is sent without waiting; its result is not checked.
            scope.launch { sendCommand(ProtocolCommands.stopPreview(requestId)) }
        }
    }

    /**
     * Stops only the media side (player, frame loop, renewal). The direct route and response probe
     * are left to their own cleanup.
     */
    private fun stopMediaJobs() {
        nativePlayer.stop()
        frameJob?.cancel()
        frameJob = null
        renewalJob?.cancel()
        renewalJob = null
    }

    /**
     * Clearing the id also turns a timeout that is already firing into a no-op.
     */
    private fun clearStartResponseWait() {
        startResponseJob?.cancel()
        startResponseJob = null
        currentStartRequestId = null
    }

    /**
     * Returns true only when it sends a direct request; that lets the caller's frame loop exit.
     * Eligibility requires an active, unchanged session without a direct connection factory, a
     * supported acquirer, remaining budget, and no direct request, acquisition or lease already in
     * progress.
     */
    private fun requestDirectRouteIfEligible(expectedSession: PreviewSession): Boolean {
        if (!active || session != expectedSession || expectedSession.connectionFactory != null || !directNetworkAcquirer.supported ||
            directFallbackAttempts >= timing.directFallbackLimit || currentDirectRequestId != null ||
            directAcquisitionRequestId != null || directLease != null) {
            return false
        }
        directFallbackAttempts += 1
        publishLoading(PreviewProgressStage.PREPARING_DIRECT_CONNECTION, "direct_route_requested")
        val requestId = nextRequestId()
        currentDirectRequestId = requestId
        diagnostics.record(DiagnosticEvent.PREVIEW_LIFECYCLE, DiagnosticField.ACTION to "direct_requested", DiagnosticField.REQUEST_ID to requestId, DiagnosticField.ATTEMPT to directFallbackAttempts)
        // The timer and a failed send both check currentDirectRequestId, so a request already
        // answered through ingest is not failed afterwards.
        directResponseJob = scope.launch {
            delay(timing.directResponseTimeoutMs)
            if (active && currentDirectRequestId == requestId) {
                clearDirectResponseWait()
                becomeDirectUnavailable("direct_response_timeout", requestId)
            }
        }
        directCommandJob?.cancel()
        directCommandJob = scope.launch {
            val accepted = sendCommand(ProtocolCommands.directPreview(requestId))
            if (!accepted && active && currentDirectRequestId == requestId) {
                clearDirectResponseWait()
                becomeDirectUnavailable("direct_command_failed", requestId)
            } else if (accepted) {
                launchResponseProbe(requestId, DirectRouteRequestCurrent(this@PreviewCoordinator, requestId))
            }
        }
        return true
    }

    private fun acquireDirectNetwork(requestId: Int, offer: DirectPreviewNetworkOffer) {
        // The old route's frame loop stops at once. Renewal keeps running on the current session
        // until the switch.
        frameJob?.cancel()
        frameJob = null
        directAcquisitionRequestId = requestId
        publishLoading(PreviewProgressStage.DIRECT_CONNECTION, "direct_network_requested")
        diagnostics.record(DiagnosticEvent.PREVIEW_LIFECYCLE, DiagnosticField.ACTION to "direct_network_acquisition_started", DiagnosticField.REQUEST_ID to requestId)
        directAcquisitionJob?.cancel()
        val job = scope.launch {
            var timedOut = false
            // A timeout is mapped to Unavailable, and timedOut keeps its failure reason distinct.
            val acquisition = withTimeoutOrNull(timing.directAcquisitionTimeoutMs) {
                acquireDirectNetworkResult(this@PreviewCoordinator, offer)
            } ?: run {
                timedOut = true
                DirectNetworkAcquisition.Unavailable
            }
            // A result for a superseded or deactivated request is dropped, and any lease it
            // obtained is closed rather than kept.
            if (!active || directAcquisitionRequestId != requestId) {
                (acquisition as? DirectNetworkAcquisition.Acquired)?.lease?.close()
                return@launch
            }
            when (acquisition) {
                is DirectNetworkAcquisition.Acquired -> {
                    // The session may have been cleared by a failure during acquisition. The new
                    // lease is then closed and the route reported unavailable.
                    val currentSession = session ?: run {
                        becomeDirectUnavailable("direct_session_missing", requestId)
                        acquisition.lease.close()
                        return@launch
                    }
                    directLease = acquisition.lease
                    directOffer = offer
                    directAcquisitionRequestId = null
                    diagnostics.record(DiagnosticEvent.PREVIEW_LIFECYCLE, DiagnosticField.ACTION to "direct_route_switched", DiagnosticField.REQUEST_ID to requestId)
                    // Keeps the token, transport and size of the current session, and swaps in the
                    // offer's address and the lease's connection factory.
                    val directSession = PreviewSession(
                        offer.ip,
                        offer.port,
                        currentSession.token,
                        acquisition.lease.connectionFactory,
                        currentSession.transport,
                        currentSession.width,
                        currentSession.height
                    )
                    session = directSession
                    watchDirectNetworkLoss(acquisition.lease)
                    publishLoading(PreviewProgressStage.FIRST_FRAME, "direct_route_switched")
                    launchFrameLoop(directSession)
                    launchRenewal(directSession)
                }
                DirectNetworkAcquisition.PermissionDenied -> {
                    directAcquisitionRequestId = null
                    becomeDirectUnavailable("direct_network_permission_denied", requestId, needsNearbyAccess = true)
                }
                DirectNetworkAcquisition.Unavailable -> {
                    directAcquisitionRequestId = null
                    becomeDirectUnavailable(
                        if (timedOut) "direct_network_timeout" else "direct_network_unavailable",
                        requestId
                    )
                }
                DirectNetworkAcquisition.Unsupported -> {
                    directAcquisitionRequestId = null
                    becomeDirectUnavailable("direct_network_unsupported", requestId)
                }
            }
        }
        directAcquisitionJob = job
        // Clears the field only if no newer acquisition has replaced this job.
        job.invokeOnCompletion {
            if (directAcquisitionJob === job) directAcquisitionJob = null
        }
    }

    /**
     * Only one loss watcher runs at a time. watchNetworkLoss handles the loss and releases the
     * lease itself.
     */
    private fun watchDirectNetworkLoss(lease: PreviewNetworkLease) {
        networkLossJob?.cancel()
        networkLossJob = scope.launch {
            watchNetworkLoss(lease)
            if (active && directLease === lease) {
                stopMediaJobs()
                releaseDirectNetwork("direct_network_lost")
                session = null
                pendingSessionRequests.clear()
                recordFailure("direct_network_lost")
                publishState(PreviewUiState.Unavailable, "direct_network_lost")
            }
        }
    }

    /**
     * Gives up on the current session after a direct-route failure: releases the lease and
     * publishes a terminal state. A permission failure shows NeedsNearbyAccess with the last
     * frame; any other failure shows Unavailable.
     */
    private fun becomeDirectUnavailable(reason: String, requestId: Int, needsNearbyAccess: Boolean = false) {
        if (!active) return
        stopMediaJobs()
        releaseDirectNetwork(reason)
        session = null
        pendingSessionRequests.clear()
        recordFailure(reason, requestId)
        publishState(
            if (needsNearbyAccess) PreviewUiState.NeedsNearbyAccess(lastFrame) else PreviewUiState.Unavailable,
            reason
        )
    }

    /**
     * Cancels every direct step (pending command, response timer and probe, acquisition), then
     * releases the lease.
     */
    private fun cancelDirectTransport(reason: String) {
        directCommandJob?.cancel()
        directCommandJob = null
        clearDirectResponseWait()
        directAcquisitionRequestId = null
        directAcquisitionJob?.cancel()
        directAcquisitionJob = null
        releaseDirectNetwork(reason)
    }

    /**
     * Records a release only when a lease was actually held.
     */
    private fun releaseDirectNetwork(reason: String) {
        networkLossJob?.cancel()
        networkLossJob = null
        directOffer = null
        val lease = directLease
        directLease = null
        if (lease != null) {
            lease.close()
            diagnostics.record(DiagnosticEvent.PREVIEW_LIFECYCLE, DiagnosticField.ACTION to "direct_route_released", DiagnosticField.REASON to reason)
        }
    }

    private fun clearDirectResponseWait() {
        // Cancels the probe only if it belongs to the direct request, so a start or renew probe
        // survives.
        currentDirectRequestId?.let { cancelResponseProbe(it) }
        directResponseJob?.cancel()
        directResponseJob = null
        currentDirectRequestId = null
    }

    /**
     * Only one probe exists at a time: starting one cancels any other, so a renew probe replaces a
     * start probe. The Boolean from statusReader is not used; the loop ends only when the
     * predicate reports the response arrived or preview goes inactive.
     */
    private fun launchResponseProbe(requestId: Int, isAwaitingResponse: () -> Boolean) {
        val statusReader = readStatus ?: return
        cancelResponseProbe()
        if (!active || !isAwaitingResponse()) return
        diagnostics.record(
            DiagnosticEvent.PREVIEW_LIFECYCLE,
            DiagnosticField.ACTION to "response_probe_started",
            DiagnosticField.REQUEST_ID to requestId
        )
        val job = scope.launch {
            // Keep polling the receiver status until the awaited response has arrived.
            while (active && isAwaitingResponse()) {
                statusReader()
                if (!active || !isAwaitingResponse()) return@launch
                delay(timing.responseProbeIntervalMs)
            }
        }
        // The fields are set after launch. The completion handler clears them only if this job is
        // still the current probe.
        responseProbeRequestId = requestId
        responseProbeJob = job
        job.invokeOnCompletion {
            if (responseProbeJob === job) {
                responseProbeJob = null
                responseProbeRequestId = null
            }
        }
    }

    private fun cancelResponseProbe(requestId: Int? = null) {
        // With an id, cancels only a matching probe. Without one, cancels unconditionally.
        if (requestId != null && responseProbeRequestId != requestId) return
        val job = responseProbeJob
        responseProbeJob = null
        responseProbeRequestId = null
        job?.cancel()
    }

    private fun publishWaitingState() {
        publishLoading(PreviewProgressStage.PREVIEW_SESSION, "receiver_starting")
    }

    private fun publishFirstFrameWaitIfLoading(reason: String) {
        // A Live stream is never replaced by a first-frame wait.
        if (_state.value is PreviewUiState.Live) return
        publishLoading(PreviewProgressStage.FIRST_FRAME, reason)
    }

    private fun publishLoading(stage: PreviewProgressStage, reason: String, retryAttempt: Int = 0) {
        publishState(PreviewUiState.Loading(stage, lastFrame, retryAttempt), reason)
    }

    /**
     * The state is always written, but a transition is recorded only when the diagnostic name
     * changes. Loading(FIRST_FRAME) to Live records loading_first_frame to live, while Live to
     * Live with a newer frame records nothing.
     */
    private fun publishState(next: PreviewUiState, reason: String) {
        val previous = _state.value.diagnosticName()
        _state.value = next
        val current = next.diagnosticName()
        if (previous == current) return
        diagnostics.record(
            DiagnosticEvent.PREVIEW_STATE,
            DiagnosticField.FROM_STATE to previous,
            DiagnosticField.TO_STATE to current,
            DiagnosticField.REASON to reason,
            DiagnosticField.FRAME_SEQUENCE to (next as? PreviewUiState.Live)?.frame?.sequence
        )
    }

    private fun recordFailure(reason: String, requestId: Int? = null, attempt: Int? = null, frameSequence: Long? = null) {
        diagnostics.record(
            DiagnosticEvent.PREVIEW_FAILURE,
            DiagnosticField.REASON to reason,
            DiagnosticField.REQUEST_ID to requestId,
            DiagnosticField.ATTEMPT to attempt,
            DiagnosticField.FRAME_SEQUENCE to frameSequence
        )
    }

    /**
     * Loading names include the lowercased stage, so moves between stages are logged as
     * transitions.
     */
    private fun PreviewUiState.diagnosticName(): String = when (this) {
        PreviewUiState.Unsupported -> "unsupported"
        is PreviewUiState.Loading -> "loading_${stage.name.lowercase()}"
        is PreviewUiState.Live -> "live"
        is PreviewUiState.NeedsNearbyAccess -> "needs_nearby_access"
        PreviewUiState.Unavailable -> "unavailable"
    }

    /**
     * Returns the session unchanged unless both offer and lease are held.
     */
    private fun PreviewSession.withDirectRouteIfAvailable(): PreviewSession {
        val offer = directOffer ?: return this
        val lease = directLease ?: return this
        return PreviewSession(
            offer.ip,
            offer.port,
            token,
            lease.connectionFactory,
            transport,
            width,
            height
        )
    }

    /**
     * The inline returns exit toSessionOrNull when ip, port or token is missing. A constructor
     * exception also becomes null. Transport defaults to JPEG and size to 640 by 180.
     */
    private fun PreviewEvent.toSessionOrNull(): PreviewSession? = runCatching {
        PreviewSession(
            ip = ip ?: return null,
            port = port ?: return null,
            token = token ?: return null,
            transport = transport ?: PreviewTransport.JPEG,
            width = width ?: 640,
            height = height ?: 180
        )
    }.getOrNull()

    /**
     * All five fields are required; a missing one gives null.
     */
    private fun PreviewEvent.toDirectOfferOrNull(): DirectPreviewNetworkOffer? = runCatching {
        DirectPreviewNetworkOffer(
            ip ?: return null,
            port ?: return null,
            ssid ?: return null,
            bssid ?: return null,
            psk ?: return null
        )
    }.getOrNull()

    /**
     * Suspends until lease.lost yields true. Recovery then restarts the session, which closes the
     * released route through cancelDirectTransport.
     */
    private suspend fun watchNetworkLoss(lease: PreviewNetworkLease, coordinator: PreviewCoordinator = this) {
        lease.lost.first { it }
        // Ignore the loss if preview stopped or a different lease is now current.
        if (!coordinator.active || coordinator.directLease !== lease) return
        // Cleared before releaseDirectNetwork, which cancels networkLossJob. Without this, the job
        // running this code would cancel itself before recovery starts.
        coordinator.networkLossJob = null
        coordinator.releaseDirectNetwork("direct_network_lost")
        coordinator.recordFailure("direct_network_lost")
        coordinator.recoverSessionOrBecomeUnavailable()
    }

    private suspend fun acquireDirectNetworkResult(coordinator: PreviewCoordinator, offer: DirectPreviewNetworkOffer): DirectNetworkAcquisition =
        coordinator.directNetworkAcquirer.acquire(offer)

    /**
     * Handles native player events for one session. Events arriving after the session changed or
     * preview stopped are ignored.
     */
    private class NativeStreamEventHandler(
        private val coordinator: PreviewCoordinator,
        private val expectedSession: PreviewSession,
        private val endpointReached: Ref.BooleanRef,
        private val consecutiveFailures: Ref.IntRef,
    ) : (NativePreviewEvent) -> Unit {
        override fun invoke(event: NativePreviewEvent) {
            if (!coordinator.active || coordinator.session != expectedSession) return
            when (event) {
                NativePreviewEvent.Connected -> {
                    endpointReached.element = true
                    coordinator.publishFirstFrameWaitIfLoading("native_preview_endpoint_ready")
                }
                is NativePreviewEvent.FirstFrameRendered -> {
                    endpointReached.element = true
                    // Shares the IntRef the stream loop uses as interruptions, so a rendered frame
                    // resets that count.
                    consecutiveFailures.element = 0
                    // H265 frames get an empty jpeg array; only the sequence and capture time are
                    // kept.
                    val frame = PreviewFrame(
                        sequence = event.sequence,
                        captureNs = event.captureNs,
                        jpeg = ByteArray(0),
                        transport = PreviewTransport.H265,
                    )
                    coordinator.lastFrame = frame
                    // Resets the same budgets as framePresented does for polled frames.
                    coordinator.sessionRecoveryAttempts = 0
                    coordinator.directFallbackAttempts = 0
                    coordinator.publishState(PreviewUiState.Live(frame), "native_frame_rendered")
                }
                else -> Unit
            }
        }
    }

    /**
     * Probe predicate that stays true while this id is still the outstanding direct request.
     */
    private class DirectRouteRequestCurrent(
        private val coordinator: PreviewCoordinator,
        private val requestId: Int,
    ) : () -> Boolean {
        override fun invoke(): Boolean = coordinator.currentDirectRequestId == requestId
    }

    /**
     * Probe predicate that stays true until ingest removes the start id on READY or FAILED, or the
     * pending set is cleared.
     */
    private class NewSessionRequestPending(
        private val coordinator: PreviewCoordinator,
        private val requestId: Int,
    ) : () -> Boolean {
        override fun invoke(): Boolean = coordinator.pendingSessionRequests.contains(requestId)
    }

    /**
     * Same check as NewSessionRequestPending, applied to a renew id.
     */
    private class RenewalRequestPending(
        private val coordinator: PreviewCoordinator,
        private val requestId: Int,
    ) : () -> Boolean {
        override fun invoke(): Boolean = coordinator.pendingSessionRequests.contains(requestId)
    }
}

/*
 * Runs PreviewCoordinator on a single-thread dispatcher against a StandInLanServer, with preview
 * commands sent LAN first and BLE sending always failing. Every LAN reply and probe result is fed
 * back by a coroutine launched on the same scope, so coordinator calls run one at a time on that
 * thread. Short PreviewTiming values let renewal, stall detection and start timeouts play out
 * within seconds. Tests read progress from the coordinator's state flow and from the receiver's
 * recorded preview requests and token.
 */
package com.garvano.stereorx.preview

import android.graphics.SurfaceTexture
import android.view.Surface
import com.garvano.stereorx.network.LanControlClient
import com.garvano.stereorx.network.LanFirstPreviewDispatcher
import com.garvano.stereorx.network.PreviewDispatchResult
import com.garvano.stereorx.protocol.PreviewTransport
import com.garvano.stereorx.protocol.RequestNonceGenerator
import com.garvano.stereorx.stubs.StandInLanServer
import com.garvano.stereorx.stubs.StandInReceiver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.Executors

/** The coordinator wired as ReceiverController wires it: LAN-first commands, LAN replies and probes ingested. */
@RunWith(RobolectricTestRunner::class)
class PreviewCoordinatorTest {
    private val receiver = StandInReceiver(index = 2)
    private val server = StandInLanServer(receiver)
    /**
     * onCoordinator and the ingest launches both run on this one thread, so their calls never
     * overlap.
     */
    private val thread = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + thread)
    private val lanControl = LanControlClient()
    /**
     * sendBle returns false, so a command that misses the LAN counts as not sent.
     */
    private val dispatcher = LanFirstPreviewDispatcher(sendLan = lanControl::sendPreview, sendBle = { false })
    /**
     * The start timeout is 600 ms and renewal is due after 400 ms, far below the waits in the
     * tests; the stall and restart limits bound how many polls and starts go by before a restart
     * or Unavailable.
     */
    private val timing = PreviewTiming(renewAfterMs = 400, retryDelayMs = 50, responseProbeIntervalMs = 100,
        startResponseTimeoutMs = 600, stalePollLimit = 1, restartFailureLimit = 2)
    private lateinit var coordinator: PreviewCoordinator
    private val surface = Surface(SurfaceTexture(0))

    @Before
    fun setUp() {
        // The send lambda returns true for a LAN reply and hands its event to the coordinator
        // asynchronously, or returns whether BLE sent it; the probe lambda fetches the current
        // preview over LAN and ingests it the same way, always returning true.
        coordinator = PreviewCoordinator(
            scope,
            { payload ->
                when (val result = dispatcher.send(receiver.lanIp, payload)) {
                    is PreviewDispatchResult.Lan -> true.also { scope.launch { coordinator.ingest(result.event) } }
                    is PreviewDispatchResult.Ble -> result.sent
                }
            },
            { true.also { val event = lanControl.preview(receiver.lanIp); scope.launch { coordinator.ingest(event) } } },
            RequestNonceGenerator()::next,
            timing = timing,
        )
    }

    @After
    fun tearDown() {
        // The scope is cancelled before its thread is closed, so no coroutine stays scheduled on a
        // shut-down executor.
        scope.cancel()
        thread.close()
        surface.release()
        server.close()
        receiver.close()
    }

    /**
     * Blocks the test thread until the block has run on the coordinator thread, in order with the
     * ingest coroutines.
     */
    private fun onCoordinator(block: PreviewCoordinator.() -> Unit) = runBlocking { withContext(thread) { coordinator.block() } }

    private fun show() = onCoordinator {
        setVisible(true)
        setForeground(true)
        updateReceiver(ready = true, supportsPreview = true)
    }

    /**
     * StateFlow.first checks the current value and then each new one, failing with a timeout after
     * 8 s by default.
     */
    private fun awaitState(timeoutMs: Long = 8_000, predicate: (PreviewUiState) -> Boolean): PreviewUiState =
        runBlocking { withTimeout(timeoutMs) { coordinator.state.first(predicate) } }

    /**
     * Polls the receiver's fields every 20 ms for up to 8 s.
     */
    private fun awaitReceiver(predicate: () -> Boolean) = runBlocking {
        withTimeout(8_000) { while (!predicate()) delay(20) }
    }

    @Test
    fun h265PreviewGoesLiveRenewsAndStopsWhenHidden() {
        coordinator.setVideoSurface(surface)
        show()
        val live = awaitState { it is PreviewUiState.Live } as PreviewUiState.Live
        assertEquals(PreviewTransport.H265, live.frame.transport)
        // The sequence must be one the receiver has produced, between 1 and its current count.
        assertTrue(live.frame.sequence in 1..receiver.previewFrameSeq)
        val token = receiver.previewToken

        // Waiting for a renew request and then comparing tokens shows renewal keeps the same
        // preview session instead of starting a new one.
        awaitReceiver { "renew" in receiver.previewRequests }
        assertEquals(token, receiver.previewToken)
        assertTrue(coordinator.state.value is PreviewUiState.Live)

        onCoordinator { setVisible(false) }
        awaitReceiver { receiver.previewToken == null }
        assertEquals("stop", receiver.previewRequests.last())
        // Hiding keeps the last frame in a Loading state at the preview-session stage instead of
        // clearing it.
        assertEquals(PreviewUiState.Loading(PreviewProgressStage.PREVIEW_SESSION, live.frame), coordinator.state.value)
    }

    @Test
    fun jpegPreviewRestartsTheSessionWhenFramesStall() {
        receiver.offersH265 = false
        show()
        val live = awaitState { it is PreviewUiState.Live } as PreviewUiState.Live
        // A JPEG stream begins with 0xFF, so this checks the live frame holds JPEG data.
        assertEquals(0xFF.toByte(), live.frame.jpeg[0])
        val firstToken = receiver.previewToken

        // No new frame over two long polls: the coordinator asks the receiver for a new session.
        receiver.previewFramesPaused = true
        // Paused frames must lead to a second start request and a new token.
        awaitReceiver { receiver.previewRequests.count { it == "start" } == 2 }
        assertNotEquals(firstToken, receiver.previewToken)
        receiver.previewFramesPaused = false
        // A sequence above the one seen before the stall shows frames flow again in the new
        // session.
        val resumed = awaitState { it is PreviewUiState.Live && it.frame.sequence > live.frame.sequence }
        assertEquals(PreviewTransport.JPEG, (resumed as PreviewUiState.Live).frame.transport)
    }

    @Test
    fun unansweredStartIsRetriedOnceThenUnavailableUntilManualRetry() {
        receiver.offersH265 = false
        // A 60 s start delay is far beyond the 600 ms start timeout, so no start is answered in
        // time.
        receiver.previewStartMs = 60_000
        show()
        awaitState { it == PreviewUiState.Unavailable }
        // Exactly two starts, and nothing else, reached the receiver before Unavailable.
        assertEquals(listOf("start", "start"), receiver.previewRequests)

        // With the delay removed, only the explicit retry brings the preview back.
        receiver.previewStartMs = 0
        onCoordinator { retry() }
        awaitState { it is PreviewUiState.Live }
    }
}

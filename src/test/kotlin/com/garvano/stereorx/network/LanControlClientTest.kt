/*
 * Exercises LanControlClient over real HTTP against a StandInLanServer, and
 * LanFirstCaptureDispatcher's fallback to BLE when the LAN reply is unusable. Capture commands go
 * through CaptureCommandTracker: the first reply is ingested, then the capture state is polled
 * until nothing is pending. The fallback test runs its own HttpServer, whose reply is swapped
 * between sends.
 */
package com.garvano.stereorx.network

import com.garvano.stereorx.protocol.CaptureCommandState
import com.garvano.stereorx.protocol.CaptureCommandTracker
import com.garvano.stereorx.protocol.CaptureProfile
import com.garvano.stereorx.protocol.CaptureState
import com.garvano.stereorx.protocol.PreviewReceiverState
import com.garvano.stereorx.protocol.PreviewTransport
import com.garvano.stereorx.protocol.ProtocolCommands
import com.garvano.stereorx.stubs.StandInLanServer
import com.garvano.stereorx.stubs.StandInReceiver
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetAddress
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class LanControlClientTest {
    private val receiver = StandInReceiver(index = 1)
    private val server = StandInLanServer(receiver)
    private val client = LanControlClient()
    private val ip = receiver.lanIp

    @After
    fun tearDown() {
        server.close()
        receiver.close()
    }

    /**
     * Polls every 100 ms up to 40 times, about 4 s, ingesting each capture reply; if the command
     * is still pending it returns quietly and leaves the caller's assertion to fail.
     */
    private suspend fun resolveOverLan(tracker: CaptureCommandTracker, payload: ByteArray) {
        tracker.ingest(client.sendCapture(ip, payload))
        repeat(40) {
            if (tracker.pending == null) return
            delay(100)
            tracker.ingest(client.capture(ip))
        }
    }

    @Test
    fun captureStatusAndPreviewRoundTripAgainstTheReceiver() = runBlocking {
        val tracker = CaptureCommandTracker()
        tracker.requestStart(CaptureProfile.OUTDOOR, 11)
        resolveOverLan(tracker, ProtocolCommands.start(CaptureProfile.OUTDOOR, 11))
        // Idle shows the pending start was resolved, and a fresh poll confirms the receiver is
        // recording.
        assertEquals(CaptureCommandState.Idle, tracker.state)
        assertEquals(CaptureState.RECORDING, client.capture(ip).state)

        val status = client.status(ip)
        assertEquals(true, status.recording)
        assertEquals(receiver.receiverEpoch, status.receiverEpoch)
        assertTrue(status.advertisesPreview)

        // A second start while recording is refused; the tracker fails on it.
        tracker.requestStart(CaptureProfile.INDOOR, 12)
        // The refusal reply alone moves the tracker to Failed; no polling is needed.
        tracker.ingest(client.sendCapture(ip, ProtocolCommands.start(CaptureProfile.INDOOR, 12)))
        assertTrue(tracker.state is CaptureCommandState.Failed)

        tracker.requestStop(13)
        resolveOverLan(tracker, ProtocolCommands.stop(13))
        assertEquals(CaptureCommandState.Idle, tracker.state)
        assertEquals(false, client.status(ip).recording)

        // The reply to the start command must equal a later preview poll, so the receiver's
        // preview session is unchanged between the two calls.
        val ready = client.sendPreview(ip, ProtocolCommands.startPreview(21))
        assertEquals(PreviewReceiverState.READY, ready.state)
        assertEquals(21, ready.requestId)
        assertEquals(ip, ready.ip)
        assertEquals(PreviewTransport.H265, ready.transport)
        assertNotNull(ready.token)
        assertEquals(ready, client.preview(ip))
    }

    @Test
    fun lanFailuresFallBackToBle() = runBlocking {
        // A receiver whose LAN side misbehaves: HTTP 503, a body that is not JSON, a body over 16 KiB.
        var reply = 200 to ByteArray(0)
        // The server binds on a loopback address, apart from the receiver's own.
        val faulty = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.9"), 8766), 0).apply {
            createContext("/") { exchange ->
                exchange.sendResponseHeaders(reply.first, reply.second.size.toLong().takeIf { it > 0 } ?: -1)
                exchange.responseBody.use { it.write(reply.second) }
            }
            start()
        }
        val bleWrites = mutableListOf<ByteArray>()
        // The BLE sender records each payload and reports success.
        val dispatcher = LanFirstCaptureDispatcher(sendLan = client::sendCapture, sendBle = { bleWrites += it; true })
        val payload = ProtocolCommands.stop(5)
        try {
            for ((response, failure) in listOf(
                (503 to "{}".toByteArray()) to "IOException",
                (200 to "not json".toByteArray()) to "JSONException",
                (200 to ByteArray(16 * 1024 + 1) { ' '.code.toByte() }) to "IOException",
            )) {
                reply = response
                assertEquals(CaptureDispatchResult.Ble(true, true, failure), dispatcher.send("127.0.0.9", payload))
            }
            // The host name localhost is rejected with IllegalArgumentException, and the command
            // still goes over BLE.
            assertEquals(CaptureDispatchResult.Ble(true, true, "IllegalArgumentException"), dispatcher.send("localhost", payload))
            // Three faulty replies plus the rejected host give four BLE writes of the same
            // payload.
            assertEquals(4, bleWrites.count { it.contentEquals(payload) })
        } finally {
            faulty.stop(0)
        }
    }
}

/*
 * Decodes receiver JSON into ReceiverStatus and CaptureEvent, builds outgoing command bytes with
 * ProtocolCommands, and drives CaptureCommandTracker and RequestNonceGenerator through fixed
 * inputs. All input is UTF-8 bytes built by bytes(). Expected failures go through the local
 * assertFailsWith, which checks only the exception's type.
 */
package com.garvano.stereorx.protocol

import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.security.SecureRandom

class ProtocolDecodingTest {
    private fun bytes(json: String) = json.toByteArray(Charsets.UTF_8)

    @Test
    fun statusDecodesWireBooleansAndGatesRecordingOnTheSsd() {
        val status = ReceiverStatus.decode(
            bytes("""{"rec":1,"ssd":true,"ble_bonded":0,"ble_security":"open","receiver_epoch":"e1","status_seq":7,"caps":3}"""),
        )
        // "rec":1 decodes to true, so a wire boolean may come as a number as well as true/false.
        assertEquals(true, status.recording)
        assertEquals(7L, status.statusSequence)
        assertTrue(status.permitsApplicationReady)
        assertTrue(status.advertisesPreview)
        // SSD reported without ssd_ok blocks a start.
        assertFalse(status.allowsRecordingStart)
        assertEquals("SSD connected. Wait while the receiver checks it.", status.recordingStartBlockMessage())
        // With every field absent, nothing blocks a start.
        assertTrue(ReceiverStatus.decode(bytes("{}")).allowsRecordingStart)
        // A status_seq of the wrong type throws instead of falling back to a default.
        assertFailsWith<JSONException> { ReceiverStatus.decode(bytes("""{"status_seq":"x"}""")) }
    }

    @Test
    fun versionedEventsRejectOtherVersions() {
        val event = CaptureEvent.decode(
            bytes("""{"v":1,"event":"capture_state","req":5,"state":"recording","rec":true,"profile":"outdoor","exp_ns":1,"pulse_ns":2}"""),
        )
        assertEquals(CaptureState.RECORDING, event.state)
        assertEquals(CaptureProfile.OUTDOOR, event.profile)
        // A "v" other than 1 fails with IllegalArgumentException, while an unknown event name
        // under v 1 fails with NoSuchElementException. Callers can therefore tell an unsupported
        // version from an unknown event.
        assertFailsWith<IllegalArgumentException> { CaptureEvent.decode(bytes("""{"v":2,"event":"capture_state"}""")) }
        assertFailsWith<NoSuchElementException> { CaptureEvent.decode(bytes("""{"v":1,"event":"other"}""")) }
    }

    @Test
    fun captureTrackerResolvesOnlyOnTheMatchingConfirmedState() {
        val tracker = CaptureCommandTracker()
        tracker.requestStart(CaptureProfile.INDOOR, 9)
        // The tracker must ignore this state event: its request id 8 is not the pending 9.
        tracker.ingest(CaptureEvent(CaptureEventKind.STATE, requestId = 8, state = CaptureState.RECORDING, recording = true, profile = CaptureProfile.INDOOR, exposureNs = 1, pulseNs = 1))
        tracker.ingest(CaptureEvent(CaptureEventKind.COMMAND, requestId = 9, command = "start", accepted = true))
        tracker.ingest(CaptureEvent(CaptureEventKind.STATE, requestId = 9, state = CaptureState.RECORDING, recording = true, profile = CaptureProfile.OUTDOOR, exposureNs = 1, pulseNs = 1))
        // By this point the accepted command and a RECORDING state for 9 have both arrived, but
        // the profile was OUTDOOR, not the requested INDOOR, so the tracker is still Starting.
        assertTrue(tracker.state is CaptureCommandState.Starting)
        tracker.ingest(CaptureEvent(CaptureEventKind.STATE, requestId = 9, state = CaptureState.RECORDING, recording = true, profile = CaptureProfile.INDOOR, exposureNs = 1, pulseNs = 1))
        // Only an id, state and profile that all match resolve the start to Idle and clear
        // pending.
        assertEquals(CaptureCommandState.Idle, tracker.state)
        assertNull(tracker.pending)

        tracker.requestStop(10)
        tracker.ingest(CaptureEvent(CaptureEventKind.COMMAND, requestId = 10, command = "stop", accepted = false, error = "not_recording"))
        // A refused stop maps the receiver's error code to a sentence the user can read.
        assertEquals(CaptureCommandState.Failed("This hat is not recording."), tracker.state)

        tracker.requestStop(11)
        // A stop still pending is offered for exactly three retries on reconnect, each keeping
        // request id 11; a fourth call gives null.
        repeat(3) { assertEquals(11, tracker.nextReconnectRetry()?.requestId) }
        assertNull(tracker.nextReconnectRetry())
    }

    @Test
    fun commandsCarryValidRequestIdsAndCleanedPartnerCodes() {
        val partner = org.json.JSONObject(String(ProtocolCommands.setPartner(" ab12cd ", 3)))
        // The code is trimmed and uppercased before it is sent.
        assertEquals("AB12CD", partner.getString("partner_code"))
        assertEquals(3, partner.getInt("req"))
        assertFailsWith<IllegalArgumentException> { ProtocolCommands.setPartner("ab!", 3) }
        // A code with characters other than letters and digits is refused, and so is request id 0.
        assertFailsWith<IllegalArgumentException> { ProtocolCommands.stop(0) }
        // An empty password is left out of the JSON, not sent as "".
        assertFalse(org.json.JSONObject(String(ProtocolCommands.connectWifi("net", "", 4))).has("password"))
        // Drawn 0, 0, 4: the first id is 1, never 0, and the second draw of 0 is skipped as recently used.
        val draws = listOf(0, 0, 4).iterator()
        // Overriding nextInt(bound) makes the generator's draws fixed, so its output can be
        // checked exactly.
        val generator = RequestNonceGenerator(object : SecureRandom() {
            override fun nextInt(bound: Int) = draws.next()
        })
        assertEquals(listOf(1, 5), List(2) { generator.next() })
    }

    /**
     * reified lets `is T` check the real type at run time. Because runCatching catches every
     * Throwable, a block that does not throw gives null, and the message then reads "got null".
     */
    private inline fun <reified T : Throwable> assertFailsWith(block: () -> Unit) {
        val thrown = runCatching(block).exceptionOrNull()
        assertTrue("expected ${T::class.simpleName}, got $thrown", thrown is T)
    }
}

/*
 * Covers the fleet package's rules on Robolectric: the operator flow through FleetController and
 * its persistence across a restart, the encode and decode functions for flows, stop intents,
 * maintenance runs, sessions, memberships and remembered receivers, the reconnect coordinator's
 * scheduling, and admission failures and timeouts. Stores built on the same application context
 * share what they save, so a second FleetController reads back what the first wrote. Decoders are
 * fed malformed JSON to pin down what they drop, what they keep and what they fall back to.
 */
package com.garvano.stereorx.fleet

import androidx.test.core.app.ApplicationProvider
import com.garvano.stereorx.ble.BleConnectionState
import com.garvano.stereorx.ble.ReceiverDevice
import com.garvano.stereorx.diagnostics.NoOpDiagnosticRecorder
import com.garvano.stereorx.protocol.OtaEvent
import com.garvano.stereorx.protocol.OtaEventKind
import com.garvano.stereorx.protocol.OtaSnapshot
import com.garvano.stereorx.protocol.OtaState
import com.garvano.stereorx.protocol.UploadEvent
import com.garvano.stereorx.protocol.UploadEventKind
import com.garvano.stereorx.protocol.UploadSnapshot
import com.garvano.stereorx.protocol.WifiSnapshot
import com.garvano.stereorx.stubs.StandInBleReceiver
import com.garvano.stereorx.stubs.StandInReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class FleetRulesTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Test
    fun operatorFlowStepsAndNamesArePersistedUnderTheSnapshotsOwnFields() {
        val fleet = FleetController(context, NoOpDiagnosticRecorder)
        val address = "02:00:00:00:09:01"
        // Names, collected cards and naming sets are keyed by receiverKeyFor the address, not by
        // the address itself.
        val key = fleet.receiverKeyFor(address)
        fleet.createWorkSession("Harbour shoot")
        assertEquals(OperatorFlowStep.FIND_HATS, fleet.operatorFlow.value.step)
        fleet.completeHatFinding(listOf(address))
        assertEquals(OperatorFlowStep.NAME_HATS, fleet.operatorFlow.value.step)
        assertEquals(setOf(key), fleet.operatorFlow.value.namingReceiverKeys)
        // Going back to hat finding clears the naming set; completing finding again refills it.
        fleet.returnToHatFinding()
        assertEquals(OperatorFlowStep.FIND_HATS, fleet.operatorFlow.value.step)
        assertTrue(fleet.operatorFlow.value.namingReceiverKeys.isEmpty())
        fleet.completeHatFinding(listOf(address))
        // The padded name is stored trimmed, as Ana.
        fleet.setPersonName(address, "  Ana ")
        fleet.completeHatNaming()
        fleet.beginWrap()
        fleet.setCardCollected(address, true)
        assertEquals(OperatorFlowStep.WRAP, fleet.operatorFlow.value.step)
        // resumeOperation moves WRAP back to OPERATE; the flow must already be saved when close
        // runs, for the restarted controller to read.
        fleet.resumeOperation()
        fleet.close()

        // A restarted app reads the same flow back for the active session.
        val restarted = FleetController(context, NoOpDiagnosticRecorder)
        val flow = restarted.operatorFlow.value
        assertEquals(OperatorFlowStep.OPERATE, flow.step)
        assertEquals(mapOf(key to "Ana"), flow.personNames)
        assertEquals(setOf(key), flow.collectedReceiverKeys)
        // finishWrap ends the active session, so none remains active.
        restarted.finishWrap()
        assertNull(restarted.activeWorkSession.value)
        restarted.close()
    }

    @Test
    fun confirmedCapturesAccumulateCountsAndSeconds() {
        // Each call returns a new snapshot that adds 1 to the key's count and the given seconds to
        // its total: two calls of 30 give 2 and 60.
        val flow = RecordConfirmedCapture("k", 30)(RecordConfirmedCapture("k", 30)(OperatorFlowSnapshot()))
        assertEquals(2, flow.confirmedRecordingCounts["k"])
        assertEquals(60, flow.confirmedRecordingSeconds["k"])
    }

    @Test
    fun operatorFlowDecodingFallsBackOnBadInput() {
        val snapshot = OperatorFlowSnapshot(
            step = OperatorFlowStep.WRAP,
            personNames = mapOf("k" to "Ana"),
            collectedReceiverKeys = setOf("k"),
            namingReceiverKeys = setOf("k"),
            confirmedRecordingCounts = mapOf("k" to 2),
        )
        // A full snapshot must survive encode then decode unchanged; text that is not JSON decodes
        // to the default snapshot.
        assertEquals(snapshot, decodeOperatorFlow(encodeOperatorFlow(snapshot)))
        assertEquals(OperatorFlowSnapshot(), decodeOperatorFlow("not json"))
        // The unknown step falls back to OPERATE, the blank name is dropped, and the negative
        // count for a is dropped while b's count of 3 is kept.
        val odd = decodeOperatorFlow("""{"step":"CARDS","person_names":{"a":"  "},"confirmed_recording_counts":{"a":-2,"b":3}}""")
        assertEquals(OperatorFlowStep.OPERATE, odd.step)
        assertTrue(odd.personNames.isEmpty())
        assertEquals(mapOf("b" to 3), odd.confirmedRecordingCounts)
    }

    @Test
    fun stopIntentsAreConfirmedCancelledAndRekeyedPerReceiver() {
        val store = SessionStopIntentStore(context)
        store.begin("s1", listOf("a", "b", "a"), nowEpochMs = 5)
        assertTrue(store.isPending("a") && store.isPending("b"))
        store.confirmReceiver("a", nowEpochMs = 7)
        // A second confirmation does not move the time: confirmedAtEpochMs stays at the first
        // value, 7.
        store.confirmReceiver("a", nowEpochMs = 9)
        assertEquals(7L, store.operation("s1")!!.targets.first { it.receiverKey == "a" }.confirmedAtEpochMs)
        // Renaming b to c keeps it pending under the new key; a is no longer pending since it was
        // confirmed.
        store.replaceReceiverKey("b", "c")
        assertEquals(setOf("c"), store.operation("s1")!!.pendingReceiverKeys)
        store.cancelReceiver("c")
        // After both remaining keys are cancelled, no operation for s1 is left.
        store.cancelReceiver("a")
        assertNull(store.operation("s1"))
        // An operation whose targets contain a non-object is dropped whole; of two entries sharing
        // a session_id plus one with none, only one survives.
        assertTrue(decodeSessionStopOperations("[{\"session_id\":\"x\",\"targets\":[7]}]").isEmpty())
        assertEquals(1, decodeSessionStopOperations("[{\"session_id\":\"x\"},{\"session_id\":\"x\"},{}]").size)
    }

    @Test
    fun maintenanceRunRoundTripsAndDropsBadRuns() {
        // The hat is offline and carries nested upload and OTA events as well as the run fields,
        // so the round trip covers more than the address and name.
        val hat = MaintenanceHatSnapshot(
            address = "02:00:00:00:09:01",
            name = "receiver-01-001",
            online = false,
            wifi = WifiSnapshot(),
            upload = UploadSnapshot(state = UploadEvent(kind = UploadEventKind.STATE, rawState = "uploading", run = 3, sent = 10, total = 40)),
            ota = OtaSnapshot(state = OtaEvent(kind = OtaEventKind.STATE, state = OtaState.AVAILABLE, target = "2.0")),
            requiredUploadRun = 4,
            otaCheckedInRun = true,
        )
        assertEquals(listOf(hat), decodeMaintenanceRun(encodeMaintenanceRun(listOf(hat))))
        // A non-numeric run in one entry makes the whole decode empty, while an entry lacking only
        // its address is dropped alone.
        assertTrue(decodeMaintenanceRun("""[{"address":"a"},{"address":"b","run":"x","upload_state":"idle"}]""").isEmpty())
        assertEquals(listOf("b"), decodeMaintenanceRun("""[{"name":"n"},{"address":"b"}]""").map { it.address })
        // RECORD and unknown names do not decode as maintenance jobs; UPDATE does.
        assertNull(decodeMaintenanceJob("RECORD"))
        assertNull(decodeMaintenanceJob("SOMETHING"))
        assertEquals(OperatorJob.UPDATE, decodeMaintenanceJob("UPDATE"))
    }

    @Test
    fun sessionAndMembershipStoresKeepTheirRulesAndSurviveBadInput() {
        val sessions = OperatorSessionStore(context)
        // The id 1-shoot is built from the creation time and the lower-cased name;
        // removeMaintenanceRuns drops the EMPTY run and keeps the recording session.
        sessions.create("Shoot", nowEpochMs = 1)
        sessions.create("Empty hats", nowEpochMs = 2, kind = OperatorJob.EMPTY)
        assertEquals(listOf("1-shoot"), sessions.removeMaintenanceRuns().sessions.map { it.id })
        // endActive clears the active id, and a later load returns that cleared state.
        assertNull(sessions.endActive().activeId)
        assertNull(sessions.load().activeId)
        // Broken JSON yields no sessions and no active id, even though an active id is supplied.
        assertEquals(StoredOperatorSessions(emptyList(), null), decodeOperatorSessions("{", "a"))
        // Only the first entry survives: its name is trimmed and its unknown kind falls back to
        // RECORD, the blank name is rejected and the repeated id a is ignored; the unknown active
        // id zz falls back to a.
        val decoded = decodeOperatorSessions("""[{"id":"a","name":" A ","kind":"OTHER"},{"id":"b","name":""},{"id":"a","name":"B"}]""", "zz")
        assertEquals(listOf(OperatorWorkSession("a", "A", 0L, OperatorJob.RECORD)), decoded.sessions)
        assertEquals("a", decoded.activeId)

        val hats = SessionHatStore(context)
        // The blank key is not stored; after k2 is replaced by k1 both sessions hold just k1, so
        // replacing merges into an existing key rather than duplicating it.
        hats.migrateLegacy("s1", listOf("k1", " "))
        hats.migrateLegacy("s1", listOf("k2"))
        hats.add("s2", "k2")
        hats.replaceReceiverKey("k2", "k1")
        assertEquals(setOf("k1"), hats.receiverKeys("s1"))
        assertEquals(setOf("k1"), hats.receiverKeys("s2"))
        // A list of non-objects decodes to no memberships.
        assertTrue(decodeSessionHatMemberships("[1]").isEmpty())
    }

    @Test
    fun rememberedReceiversDecodeDefensively() {
        val receivers = listOf(RememberedReceiver("A", "receiver-01-001"), RememberedReceiver("B", null))
        assertEquals(receivers, decodeRememberedReceivers(encodeRememberedReceivers(receivers)))
        // An entry that has only a name is dropped.
        assertTrue(decodeRememberedReceivers("[{\"name\":\"x\"}]").isEmpty())
        // The stable key uses the second value when present, prefixed receiver:, and falls back to
        // the first, prefixed ble:.
        assertEquals("receiver:receiver-01-001", receivers[0].stableKey)
        assertEquals("ble:B", receivers[1].stableKey)
    }

    @Test
    fun visibleReconnectsPickOneVisibleCandidateAtATimeWithBackoff() {
        val coordinator = VisibleReconnectCoordinator()
        coordinator.updateCandidates(setOf("B", "A", "C"))
        // Advertisements start nothing while the coordinator is inactive; setActive then picks A
        // ahead of B even though B was listed first.
        assertNull(coordinator.observeAdvertisements(mapOf("A" to 0L, "B" to 0L), 0L))
        assertEquals("A", coordinator.setActive(true, 1_000L))
        // One handshake at a time: B waits until A is ready.
        assertNull(coordinator.tick(2_000L))
        // A reaching READY frees the single handshake slot, so B, still advertising, is picked
        // next.
        assertEquals("B", coordinator.connectionChanged("A", BleConnectionState.READY, 3_000L))
        // B fails: it backs off for 15 s, and C is never picked because it is not advertising.
        assertNull(coordinator.connectionChanged("B", BleConnectionState.FAILED, 4_000L))
        // At 10 s B is still inside its 15 s backoff from the failure at 4 s; at 19 s, 4 + 15, it
        // is eligible again and its fresh advertisement gets it picked.
        assertNull(coordinator.observeAdvertisements(mapOf("B" to 10_000L), 10_000L))
        assertEquals("B", coordinator.observeAdvertisements(mapOf("B" to 19_000L), 19_000L))
        // Advertisements older than 15 s no longer count.
        coordinator.connectionChanged("B", BleConnectionState.READY, 19_500L)
        coordinator.connectionChanged("A", BleConnectionState.DISCONNECTED, 40_000L)
        // A last advertised at 0 ms, 40 s before this retry, which is past the 15 s window, so
        // retryNow picks nothing.
        assertNull(coordinator.retryNow(setOf("A"), 40_000L))
    }

    @Test
    fun admissionFailsWithBluetoothOffAndTimesOutForAHatThatNeverAnswers() {
        val fleet = FleetController(context, NoOpDiagnosticRecorder)
        fleet.start()
        fleet.createWorkSession("Admission")
        val device = ReceiverDevice("receiver-01-099", "02:00:00:00:09:99", -50)
        fleet.addReceiver(device)
        ShadowLooper.idleMainLooper()
        // Bluetooth is off at this point, so admission fails immediately with that message instead
        // of waiting.
        assertEquals(ReceiverAdmissionState.Failed(device, "Bluetooth is off"), fleet.admission.value)

        // With Bluetooth on, a hat that never answers fails after 30 s; a device queued meanwhile goes next.
        val inRange = StandInBleReceiver.inRange(StandInReceiver(index = 7))
        // retryAdmission tries the failed device again, which now reaches Connecting.
        fleet.retryAdmission()
        assertTrue(fleet.admission.value is ReceiverAdmissionState.Connecting)
        val second = device.copy(address = "02:00:00:00:09:98", name = "receiver-01-098")
        fleet.addReceiver(second)
        // A device added while another is connecting is queued, not started.
        assertEquals(setOf(second.address), fleet.queuedAdmissionAddresses.value)
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS)
        // After 31 s the first attempt is past its 30 s limit, so the queued device moves to
        // Connecting.
        assertEquals(ReceiverAdmissionState.Connecting(second), fleet.admission.value)
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS)
        assertEquals(
            ReceiverAdmissionState.Failed(second, "Couldn’t verify this hat. Keep it powered on and try again."),
            fleet.admission.value,
        )
        // A failed admission adds no hat, and the queue is empty once its last device has been
        // tried.
        assertTrue(fleet.hats.value.isEmpty() && fleet.queuedAdmissionAddresses.value.isEmpty())
        fleet.close()
        inRange.close()
        // The receiver created inline is closed through the in-range handle's receiver property.
        inRange.receiver.close()
    }
}

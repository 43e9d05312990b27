package com.garvano.stereorx.fleet

import android.os.Looper
import com.garvano.stereorx.diagnostics.DiagnosticEvent
import com.garvano.stereorx.diagnostics.DiagnosticField
import com.garvano.stereorx.diagnostics.DiagnosticRecorder
import com.garvano.stereorx.protocol.CaptureProfile
import com.garvano.stereorx.stubs.StandInBleReceiver
import com.garvano.stereorx.stubs.StandInLanServer
import com.garvano.stereorx.stubs.StandInReceiver
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/** The fleet as the operator's screens drive it, against two stand-in hats in range. */
@RunWith(RobolectricTestRunner::class)
class FleetControllerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val receivers = listOf(StandInReceiver(index = 21), StandInReceiver(index = 22))
    private val lanServers = receivers.map(::StandInLanServer)
    private val inRange = receivers.map(StandInBleReceiver::inRange)
    private val lanCaptures = CopyOnWriteArrayList<Any?>()
    private val diagnostics = DiagnosticRecorder { event, fields ->
        val values = fields.toMap()
        if (event == DiagnosticEvent.LAN_CONTROL && values[DiagnosticField.ACTION] == "capture_sent") {
            lanCaptures += values[DiagnosticField.RECEIVER_ADDRESS]
        }
    }
    private val fleet = FleetController(context, diagnostics)
    private val addresses = receivers.map { it.bleAddress }

    @After
    fun tearDown() {
        fleet.close()
        inRange.forEach { it.close() }
        lanServers.forEach { it.close() }
        receivers.forEach { it.close() }
    }

    /** Simulated time runs about 20 times faster than the stand-ins' own clocks. */
    private fun waitFor(condition: () -> Boolean) {
        repeat(1_500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            if (condition()) return
            Thread.sleep(10)
        }
        assertTrue("condition not met in time", condition())
    }

    private fun hat(index: Int) = fleet.hats.value.first { it.address == addresses[index] }

    /** A new session with both stand-ins found, admitted and selected. */
    private fun sessionWithBothHats(create: () -> Unit = { fleet.createWorkSession("Harbour") }) {
        fleet.start()
        fleet.setAppForeground(true)
        create()
        fleet.setDiscoveryVisible(true)
        waitFor { fleet.newNearbyReceivers.value.size == 2 }
        fleet.newNearbyReceivers.value.forEach(fleet::addReceiver)
        waitFor { fleet.hats.value.size == 2 && fleet.admission.value == ReceiverAdmissionState.Idle }
        fleet.completeHatFinding(addresses)
        fleet.setDiscoveryVisible(false)
        waitFor { fleet.hats.value.all { it.isOnline } }
    }

    @Test
    fun sessionRecordsOnReadyHatsStopsAnOfflineHatOnReconnectAndWraps() {
        sessionWithBothHats()
        assertEquals(OperatorFlowStep.NAME_HATS, fleet.operatorFlow.value.step)
        fleet.setPersonName(addresses[0], "Ana")
        fleet.setPersonName(addresses[1], "Ben")
        fleet.completeHatNaming()
        assertEquals(OperatorFlowStep.OPERATE, fleet.operatorFlow.value.step)
        assertEquals("Ana", fleet.operatorFlow.value.personNames[fleet.receiverKeyFor(addresses[0])])

        // Hat 1 joins the session Wi-Fi, so its capture commands go over the LAN.
        fleet.scanSessionWifi()
        waitFor { fleet.sessionWifi.value.hats.all { hat -> hat.snapshot.networks.any { it.ssid == "FieldKit" } } }
        receivers[1].visibleNetworks[0] = StandInReceiver.VisibleNetwork("FieldKit", -48, "another-password")
        val requests = fleet.connectSessionWifi("FieldKit", "stereo-field")
        assertEquals(addresses.toSet(), requests.keys)
        val outcome = { index: Int ->
            sessionWifiOutcome(fleet.sessionWifi.value.hats.first { it.address == addresses[index] }, requests[addresses[index]], "FieldKit")
        }
        waitFor { outcome(0) == SessionWifiOutcome.CONNECTED && outcome(1) == SessionWifiOutcome.AUTH_FAILED }

        waitFor { fleet.hats.value.all { it.canStart } }
        fleet.startReadyHats(CaptureProfile.OUTDOOR)
        waitFor { receivers.all { it.captureState == "recording" } && fleet.hats.value.all { it.condition == FleetHatCondition.RECORDING } }
        assertEquals(listOf<Any?>(addresses[0]), lanCaptures.distinct())
        waitFor { (fleet.operation.value as FleetOperationState.Starting).progress.complete }
        fleet.clearCompletedOperation()

        // Hat 2 drops off (its heartbeats stop) while recording: its stop intent is kept until it reconnects.
        inRange[1].heartbeatsPaused = true
        waitFor { !hat(1).isOnline }
        fleet.stopRecordingHats()
        waitFor { receivers[0].captureState == "idle" }
        assertTrue(SessionStopIntentStore(context).isPending(fleet.receiverKeyFor(addresses[1])))
        assertEquals(FleetHatCondition.STOP_PENDING, hat(1).condition)
        assertEquals("recording", receivers[1].captureState)
        inRange[1].heartbeatsPaused = false
        waitFor { receivers[1].captureState == "idle" && hat(1).status?.recording == false }
        assertFalse(SessionStopIntentStore(context).isPending(fleet.receiverKeyFor(addresses[1])))
        waitFor { (fleet.operation.value as FleetOperationState.Stopping).progress.complete }
        fleet.clearCompletedOperation()
        assertEquals(1, fleet.operatorFlow.value.confirmedRecordingCounts[fleet.receiverKeyFor(addresses[0])])

        fleet.beginWrap()
        assertEquals(OperatorFlowStep.WRAP, fleet.operatorFlow.value.step)
        addresses.forEach { fleet.setCardCollected(it, true) }
        assertEquals(addresses.map(fleet::receiverKeyFor).toSet(), fleet.operatorFlow.value.collectedReceiverKeys)
        val session = fleet.activeWorkSession.value!!.id
        fleet.finishWrap()
        assertNull(fleet.activeWorkSession.value)
        assertTrue(fleet.hats.value.isEmpty())

        // Choosing the session again brings its hats back.
        fleet.selectWorkSession(session)
        waitFor { fleet.hats.value.map { it.address }.toSet() == addresses.toSet() && fleet.hats.value.all { it.isOnline } }
    }

    @Test
    fun partnerCodeReachesOnlineHatsAndHatsThatComeBackLater() {
        sessionWithBothHats()
        assertFalse(fleet.configurePartner("ab-1"))
        inRange[1].heartbeatsPaused = true
        waitFor { !hat(1).isOnline }
        assertTrue(fleet.configurePartner(" stereo01 "))
        waitFor { fleet.partnerRouting.value.hats.any { it.outcome == PartnerHatOutcome.CONFIGURED } }
        assertEquals("STEREO01", fleet.partnerRouting.value.code)
        assertEquals(PartnerHatOutcome.OFFLINE, fleet.partnerRouting.value.hats.first { it.address == addresses[1] }.outcome)
        inRange[1].heartbeatsPaused = false
        waitFor { fleet.partnerRouting.value.configuredCount == 2 }
        assertEquals("Stereo Field Team", fleet.partnerRouting.value.hats[0].organizationName)
        assertEquals("STEREO01", receivers[1].partnerCode)

        // A well-formed code the receivers' upload service does not know is rejected by each hat.
        assertTrue(fleet.configurePartner("UNKNOWN99"))
        waitFor { fleet.partnerRouting.value.hats.all { it.outcome == PartnerHatOutcome.REJECTED } }
    }

    @Test
    fun emptyHatsUploadsEveryRecordingWithPauseAndResume() {
        receivers.forEach { receiver ->
            receiver.uploadBytesPerSecond = 40_000_000L
            receiver.sessions += StandInReceiver.RecordedSession("take-${receiver.index}", 0L, 60_000L, 200_000_000L)
        }
        sessionWithBothHats { fleet.beginMaintenance(OperatorJob.EMPTY) }
        assertEquals("Empty hats", fleet.activeWorkSession.value?.name)
        assertEquals(OperatorFlowStep.MAINTAIN, fleet.operatorFlow.value.step)
        assertEquals(addresses, fleet.maintenance.value.hats.map { it.address })

        fleet.startMaintenance()
        waitFor { emptyHatsAction(fleet.maintenance.value) == EmptyHatsAction.PAUSE && fleet.maintenance.value.percent > 0 }
        fleet.pauseMaintenanceUpload()
        waitFor { emptyHatsAction(fleet.maintenance.value) == EmptyHatsAction.RESUME }
        val paused = fleet.maintenance.value.percent
        assertTrue(paused in 1..99)
        fleet.resumeMaintenanceUpload()
        waitFor { fleet.maintenance.value.complete }
        assertEquals(100, fleet.maintenance.value.percent)
        assertTrue(receivers.all { receiver -> receiver.sessions.all { it.state == "uploaded" } })

        fleet.finishMaintenance()
        assertNull(fleet.maintenance.value.job)
        assertTrue(fleet.hats.value.isEmpty())
    }

    @Test
    fun updateHatsWaitsForWiFiThenChecksAndInstalls() {
        sessionWithBothHats { fleet.beginMaintenance(OperatorJob.UPDATE) }
        assertEquals(UpdateHatsAction.CONNECT_WIFI, updateHatsAction(fleet.maintenance.value))
        fleet.connectSessionWifi("FieldKit", "stereo-field")
        waitFor { updateHatsAction(fleet.maintenance.value) == UpdateHatsAction.CHECK }
        fleet.startMaintenance()
        waitFor { updateHatsAction(fleet.maintenance.value) == UpdateHatsAction.INSTALL }
        assertEquals(2, fleet.maintenance.value.availableUpdateCount)
        fleet.startMaintenance()
        waitFor { updateHatsAction(fleet.maintenance.value) == UpdateHatsAction.DONE }
        assertTrue(receivers.all { it.installedBuild == 101 })
    }
}

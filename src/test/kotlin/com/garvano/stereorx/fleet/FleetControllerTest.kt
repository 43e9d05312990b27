/*
 * Runs FleetController end to end on Robolectric with two StandInReceiver objects, each reachable
 * both in BLE range and through a StandInLanServer. The helpers walk the operator flow from
 * session creation through discovery, admission and hat finding until both hats are online. The
 * test then follows partner-code routing while one hat drops offline and comes back. tearDown
 * closes the controller before the BLE, LAN and receiver objects it talks to.
 */
package com.garvano.stereorx.fleet

import android.os.Looper
import com.garvano.stereorx.diagnostics.NoOpDiagnosticRecorder
import com.garvano.stereorx.stubs.StandInBleReceiver
import com.garvano.stereorx.stubs.StandInLanServer
import com.garvano.stereorx.stubs.StandInReceiver
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The fleet as the operator's screens drive it, against two stand-in hats in range. */
@RunWith(RobolectricTestRunner::class)
class FleetControllerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val receivers = listOf(StandInReceiver(index = 21), StandInReceiver(index = 22))
    private val lanServers = receivers.map(::StandInLanServer)
    private val inRange = receivers.map(StandInBleReceiver::inRange)
    private val fleet = FleetController(context, NoOpDiagnosticRecorder)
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
        // Each round advances the looper by 200 ms and sleeps 10 ms of wall time, for up to 1 500
        // rounds, 300 simulated seconds, before the final assert fails.
        repeat(1_500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            if (condition()) return
            Thread.sleep(10)
        }
        assertTrue("condition not met in time", condition())
    }

    /**
     * Hats are looked up by address rather than by list position; first throws if the hat is
     * absent.
     */
    private fun hat(index: Int) = fleet.hats.value.first { it.address == addresses[index] }

    /** A new session with both stand-ins found, admitted and selected. */
    private fun sessionWithBothHats() {
        fleet.start()
        fleet.setAppForeground(true)
        fleet.createWorkSession("Harbour")
        fleet.setDiscoveryVisible(true)
        // Both receivers must show as new before they are added, and admission must be back to
        // Idle with two hats before finding is completed.
        waitFor { fleet.newNearbyReceivers.value.size == 2 }
        fleet.newNearbyReceivers.value.forEach(fleet::addReceiver)
        waitFor { fleet.hats.value.size == 2 && fleet.admission.value == ReceiverAdmissionState.Idle }
        fleet.completeHatFinding(addresses)
        fleet.setDiscoveryVisible(false)
        waitFor { fleet.hats.value.all { it.isOnline } }
    }

    @Test
    fun partnerCodeReachesOnlineHatsAndHatsThatComeBackLater() {
        sessionWithBothHats()
        // Pausing the second hat's heartbeats takes it offline before configurePartner, so that
        // hat is first reported OFFLINE.
        inRange[1].heartbeatsPaused = true
        waitFor { !hat(1).isOnline }
        // The code is given with spaces and in lower case and is stored as STEREO01, so
        // configurePartner trims and upper-cases it.
        assertTrue(fleet.configurePartner(" stereo01 "))
        waitFor { fleet.partnerRouting.value.hats.any { it.outcome == PartnerHatOutcome.CONFIGURED } }
        assertEquals("STEREO01", fleet.partnerRouting.value.code)
        assertEquals(PartnerHatOutcome.OFFLINE, fleet.partnerRouting.value.hats.first { it.address == addresses[1] }.outcome)
        // Resuming heartbeats brings the hat back, and the code then reaches it without a second
        // configurePartner call.
        inRange[1].heartbeatsPaused = false
        waitFor { fleet.partnerRouting.value.configuredCount == 2 }
        assertEquals("Stereo Field Team", fleet.partnerRouting.value.hats[0].organizationName)
        assertEquals("STEREO01", receivers[1].partnerCode)

        // A well-formed code the receivers' upload service does not know is rejected by each hat.
        assertTrue(fleet.configurePartner("UNKNOWN99"))
        waitFor { fleet.partnerRouting.value.hats.all { it.outcome == PartnerHatOutcome.REJECTED } }
    }
}

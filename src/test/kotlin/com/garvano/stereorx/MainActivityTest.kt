package com.garvano.stereorx

import android.Manifest
import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.garvano.stereorx.stubs.StandInBleReceiver
import com.garvano.stereorx.stubs.StandInLanServer
import com.garvano.stereorx.stubs.StandInReceiver
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val receivers = listOf(StandInReceiver(index = 1), StandInReceiver(index = 2))
    private val lan = receivers.map(::StandInLanServer)
    // The stand-ins are in range, but the app meets its user without Bluetooth access.
    private val ble = receivers.map(StandInBleReceiver::inRange).also {
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @After
    fun tearDown() {
        (ble + lan + receivers).forEach { it.close() }
    }

    /** Answers the permission request the gate made, as the user allowing it. */
    private fun grantBluetooth() {
        rule.waitForIdle()
        val request = shadowOf(rule.activity).lastRequestedPermission
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        rule.activity.onRequestPermissionsResult(
            request.requestCode,
            request.requestedPermissions,
            IntArray(request.requestedPermissions.size),
        )
        rule.waitForIdle()
    }

    /** Lets the main looper's clock run (stand-in adverts, heartbeats, the fleet's timers) until [condition]. */
    private fun waitUntil(condition: () -> Boolean) {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            rule.waitForIdle()
            if (condition()) return
            Thread.sleep(20)
        }
        assertTrue("condition not met in time", condition())
    }

    private fun shows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun dialogButton(text: String): SemanticsNodeInteraction =
        rule.onNode(hasText(text) and hasAnyAncestor(isDialog()))

    @Test
    fun startsBehindTheBluetoothGateAndOpensTheFleetScreenOnceGranted() {
        rule.onNodeWithText("Bluetooth access is required to find and control Stereo Ops receivers.").assertExists()
        rule.onNodeWithText("New session").assertDoesNotExist()
        grantBluetooth()
        rule.onNodeWithText("Grant Bluetooth").assertDoesNotExist()
        rule.onNodeWithText("New session").assertExists()
    }

    @Test
    fun operatorFindsNamesRecordsAndStopsTwoHatsThenOpensOne() {
        grantBluetooth()
        rule.onNodeWithText("New session").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("Day one")
        rule.onNodeWithText("Start session").performClick()

        // Both stand-ins advertise nearby; tapping them admits one and queues the other.
        waitUntil { receivers.all { shows(it.advertisedName) } }
        receivers.forEach { rule.onNodeWithText(it.advertisedName).performScrollTo().performClick() }
        waitUntil { shows("Use 2 hats") }
        rule.onNodeWithText("Use 2 hats").performScrollTo().performClick()

        val fields = rule.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("Ana")
        fields[1].performTextInput("Ben")
        rule.onNodeWithText("Save names").performScrollTo().performClick()

        waitUntil { shows("Ana") && shows("Ben") && shows("2 hats ready") }
        rule.onNodeWithText("Record all").performScrollTo().performClick()
        dialogButton("Record 2 hats").performClick()
        waitUntil { receivers.all { it.captureState == "recording" } && shows("Stop all") }

        rule.onNodeWithText("Stop all").performScrollTo().performClick()
        dialogButton("Stop all").performClick()
        waitUntil { receivers.all { it.captureState == "idle" } && shows("2 hats ready") }

        // The hat's own receiver screens: its dashboard while it is ready.
        rule.onNode(hasContentDescription("Open ${receivers[0].advertisedName}")).performScrollTo().performClick()
        waitUntil { shows("Receiver check") }
        rule.onNodeWithText("Remove from session").performClick()
        waitUntil { !shows("Ana") && shows("1 hat ready") }
    }
}

/*
 * Drives MainActivity end to end through the operator's fleet workflows. These cover the Bluetooth
 * permission gate and diagnostics export, session creation and hat admission, recording and
 * stopping, session Wi-Fi and partner code, and the emptying and update jobs. Each test inherits
 * from OperatorJobs the activity rule, three receivers with their BLE and LAN endpoints, and
 * helpers such as tap, waitUntil and startSession. Tests act only through the UI, then check
 * results both on screen and in the receivers' own state, such as captureState, profile or
 * installedBuild. Closing an entry of ble or lan and then replacing it takes a hat out of range
 * and brings it back.
 */
package com.garvano.stereorx

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.garvano.stereorx.stubs.StandInBleReceiver
import com.garvano.stereorx.stubs.StandInLanServer
import com.garvano.stereorx.stubs.StandInReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The fleet jobs through MainActivity, the way the operator does them, with stand-in receivers in range. */
class FleetJobsTest : OperatorJobs() {
    /**
     * Reads the profile field from the receiver's capture state JSON, so a test can check which
     * lighting profile the app sent with the record command.
     */
    private fun profile(receiver: StandInReceiver) = receiver.captureStateJson().getString("profile")

    @Test
    fun deniedGateExportsDiagnosticsAndOpensOnceGrantedThroughTheButton() {
        // With Bluetooth denied, the app stays on the gate screen, which offers Grant Bluetooth
        // and diagnostics capture.
        answerBluetooth(allow = false)
        rule.onNodeWithText("Grant Bluetooth").assertExists()

        tap("Capture Permission Diagnostics")
        dialogButton("Export…").performClick()
        var files: List<String>? = null
        // chooserFiles returns null until a chooser intent has been started, so the loop keeps the
        // first non-null list of shared file names.
        waitUntil { chooserFiles().also { files = it } != null }
        assertEquals(listOf("stereorx-diagnostics-current.jsonl"), files)

        // A snapshot that cannot be written tells the user instead of sharing.
        File(app.cacheDir, "diagnostics-exports").apply { deleteRecursively(); writeText("") }
        tap("Capture Permission Diagnostics")
        dialogButton("Export…").performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Could not prepare diagnostics. Please try again." }
        // No chooser intent was started this time, so the failed export never reaches sharing.
        assertNull(chooserFiles())

        // The gate's button sends a fresh permission request, which answerBluetooth then answers
        // as allowed.
        tap("Grant Bluetooth")
        answerBluetooth(allow = true)
        rule.onNodeWithText("New session").assertExists()
    }

    @Test
    fun newSessionRefusesABlankNameRetriesAFailedAdmissionCancelsAndRestoresARememberedHat() {
        answerBluetooth(allow = true)
        tap("New session")
        // Whitespace-only input counts as blank, so Start session must stay disabled.
        rule.onNode(hasSetTextAction()).performTextInput("   ")
        rule.onNode(hasText("Start session") and hasClickAction()).assertIsNotEnabled()
        rule.onNode(hasSetTextAction()).performTextReplacement("Day one")
        tap("Start session")
        // advertisedName is the label the first hat shows in the finder list, and later taps and
        // waits match on it.
        val first = receivers[0].advertisedName
        waitUntil { shows(first) }

        // Out of range while it is checked, the hat is not added; back in range, trying again adds it.
        ble[0].close()
        // Tapping the found hat starts its check, which fails while its Bluetooth endpoint is
        // closed and so offers Try again.
        tap(first)
        waitUntil { shows("Try again") }
        // A new in-range Bluetooth endpoint for the same receiver takes the closed one's slot
        // before the retry.
        ble[0] = StandInBleReceiver.inRange(receivers[0])
        tap("Try again")
        waitUntil { shows("Use 1 hat") }

        // Cancelling drops the found hat, and with it the empty session.
        tap("Cancel")
        // The empty-fleet prompt shows that no session is active any more.
        waitUntil { shows("Start a session, then find the hats you will use.") }
        // The fleet's hat list itself must be empty, not only the screen.
        assertEquals(emptyList<Any>(), rule.activity.fleet.hats.value)

        // The hat is remembered: in the next session it is added without being checked again.
        tap("New session")
        rule.onNode(hasSetTextAction()).performTextInput("Day two")
        tap("Start session")
        waitUntil { shows(first) }
        tap(first)
        // assertExists without a wait requires the selection count to update as soon as the hat is
        // tapped.
        rule.onNodeWithText("Use 1 hat").assertExists()
    }

    @Test
    fun namesRecordsOneAndAllStopsOneAndStopAllReachesAnOfflineHatOnReconnectThenWrapsAndSwitches() {
        // The second name is empty, so startSession leaves that field blank and the hat gets the
        // default label Person 2.
        startSession("Day one", count = 2, names = listOf("Ana", ""))
        rule.onNodeWithText("Person 2").assertExists()

        // A long press records that hat alone, outdoor unless changed; tapping it while it records stops it.
        rule.onNodeWithText("Person 2").performTouchInput { longClick() }
        // Record in the single-hat dialog keeps the default profile, which the assertions below
        // expect to be outdoor.
        dialogButton("Record").performClick()
        waitUntil { receivers[1].captureState == "recording" && shows("1 recording") }
        // Only hat 2 was started, so hat 1 must still be idle.
        assertEquals("idle", receivers[0].captureState)
        assertEquals("outdoor", profile(receivers[1]))
        tap("Person 2")
        waitUntil { receivers[1].captureState == "idle" && shows("2 hats ready") }

        tap("Record all")
        // Toggling the dialog's toggleable control switches the profile, so both hats record
        // indoor below.
        rule.onNode(isToggleable() and hasAnyAncestor(isDialog())).performClick()
        dialogButton("Record 2 hats").performClick()
        waitUntil { receivers.take(2).all { it.captureState == "recording" } && shows("Stop all") }
        assertEquals(listOf("indoor", "indoor"), receivers.take(2).map(::profile))

        // Hat 2 goes out of range while recording: Stop all stops hat 1 now and hat 2 once it is back.
        ble[1].close()
        lan[1].close()
        // The test waits until the app itself marks hat 2 offline, so Stop all meets it
        // unreachable.
        waitUntil { !hat(1).isOnline }
        tap("Stop all")
        dialogButton("Stop all").performClick()
        waitUntil { receivers[0].captureState == "idle" }
        // Hat 2 keeps recording because the stop could not reach it yet.
        assertEquals("recording", receivers[1].captureState)
        lan[1] = StandInLanServer(receivers[1])
        ble[1] = StandInBleReceiver.inRange(receivers[1])
        // With both endpoints back, REFRESH lets the pending stop reach hat 2.
        tap("REFRESH")
        waitUntil { receivers[1].captureState == "idle" && shows("2 hats ready") }

        // Wrap: each hat's takes, its card collected, then the session finishes.
        tap("Wrap")
        waitUntil { shows("Collect the card from each hat") }
        // The match uses a substring because the row text goes on past the take count. Two takes
        // fits the one solo recording plus the one group recording made above.
        rule.onNodeWithText("receiver-01-002 · 2 takes", substring = true).assertExists()
        // Tapping a person's row marks that hat's card as collected, which the next line checks
        // through operatorFlow.
        tap("Ana")
        assertEquals(1, rule.activity.fleet.operatorFlow.value.collectedReceiverKeys.size)
        tap("Finish session")
        waitUntil { shows("Start a session, then find the hats you will use.") }

        // The finished session opens again where it ended, resumes, and a new one starts from there.
        tap("Sessions")
        // Opening the finished session returns to its card-collection step.
        tap("Day one")
        waitUntil { shows("Collect the card from each hat") }
        tap("Resume")
        waitUntil { shows("Ana") && shows("2 hats ready") }
        // Switch session asks for confirmation; its New session button ends on the empty fleet
        // prompt.
        tap("Switch session")
        dialogButton("New session").performClick()
        waitUntil { shows("Start a session, then find the hats you will use.") }
    }

    @Test
    fun sessionWifiRetriesFailedHatsPartnerCodeRejectsABadCodeAndStatusRefreshesByItself() {
        startSession("Day one", count = 2)
        tap("NETWORK")
        connectHatsToWifi("wrong", count = 2)
        // The wrong password makes both hats report Wrong password, counted as two separate nodes.
        waitUntil { rule.onAllNodes(hasText("Wrong password")).fetchSemanticsNodes().size == 2 }
        // Try failed hats again reopens the network choice for the failed hats, so
        // connectHatsToWifi runs again with count 2.
        tap("Try failed hats again")
        connectHatsToWifi("stereo-field", count = 2)
        waitUntil { shows("2 of 2 hats connected to FieldKit.") }
        // The receivers themselves must now report the network's SSID, not only the screen.
        assertEquals(listOf("FieldKit", "FieldKit"), receivers.take(2).map { it.wifiSsid })
        tap("Done")

        // The partner code field is found by its label text among the editable nodes.
        val partner = rule.onNode(hasSetTextAction() and hasText("Partner code"))
        partner.performTextInput("abc")
        tap("Save partner code")
        // abc has three characters, under the six-character minimum, so it is refused at once,
        // with no wait.
        rule.onNodeWithText("This code was not accepted. Use 6 to 32 letters and digits.").assertExists()
        partner.performTextReplacement("stereo01")
        tap("Save partner code")
        // The saved code reaches the receivers upper-cased: stereo01 becomes STEREO01.
        waitUntil { receivers.take(2).all { it.partnerCode == "STEREO01" } && shows("2 of 2 hats set to STEREO01") }

        // The receiver's own report reaches the screen without a tap.
        receivers[0].freeGb = 12.5
        // No tap comes before this wait, so only the app's own status refresh can show the new
        // 12.5 GB figure.
        waitUntil { shows("receiver-01-001 · 12.5 GB free") }
    }

    @Test
    fun emptyHatsPausesAndResumesThenUpdateHatsWaitsForRecordingChecksAndInstalls() {
        startSession("Day one", count = 1)
        tap("Record all")
        dialogButton("Record").performClick()
        waitUntil { receivers[0].captureState == "recording" && shows("Stop all") }
        // UPDATES during a recording is refused with a dialog asking the operator to wait for the
        // session to finish.
        tap("UPDATES")
        dialogButton("OK").assertExists()
        rule.onNodeWithText("Wait for the session to finish").assertExists()
        dialogButton("OK").performClick()
        tap("Stop all")
        dialogButton("Stop all").performClick()
        waitUntil { receivers[0].captureState == "idle" && shows("1 hat ready") }

        receivers[0].sessions += StandInReceiver.RecordedSession("day-one-2", 0, 60_000, 400_000_000)
        // A slow upload rate keeps the upload running long enough to tap PAUSE UPLOAD.
        receivers[0].uploadBytesPerSecond = 1_000_000
        // The first Empty hats opens the job, which needs the hat found and on Wi-Fi. The second
        // tap then starts emptying.
        tap("Empty hats")
        findFirstHatOnWifi()
        tap("Empty hats")
        waitUntil { shows("PAUSE UPLOAD") }
        tap("PAUSE UPLOAD")
        waitUntil { shows("Resume upload") }
        // Raising the rate lets the resumed upload finish within the wait.
        receivers[0].uploadBytesPerSecond = 100_000_000_000
        tap("Resume upload")
        waitUntil { shows("DONE") }
        // Two sessions must be uploaded: the one recorded earlier in this test and the one added
        // above.
        assertEquals(listOf("uploaded", "uploaded"), receivers[0].sessions.map { it.state })
        tap("DONE")
        waitUntil { shows("New session") }

        tap("UPDATES")
        findFirstHatOnWifi()
        tap("Check for updates")
        // The check finds one available build. Installing it sets the receiver's installedBuild to
        // 101.
        waitUntil { shows("Install 1 update") }
        tap("Install 1 update")
        waitUntil { shows("DONE") && receivers[0].installedBuild == 101 }
        tap("Done")
        waitUntil { shows("New session") }
    }

    /** The maintenance job's hat-finding step with the first hat, then its Wi-Fi. */
    private fun findFirstHatOnWifi() {
        // Waits for the first hat to appear in the job's finder list before selecting it.
        waitUntil { shows(receivers[0].advertisedName) }
        tap(receivers[0].advertisedName)
        waitUntil { shows("Use 1 hat") }
        tap("Use 1 hat")
        // Waits for the hat to be online as well, not just for the button to show.
        waitUntil { shows("Set up Wi-Fi") && hat(0).isOnline }
        tap("Set up Wi-Fi")
        connectHatsToWifi("stereo-field", count = 1)
        waitUntil { shows("1 of 1 hats connected to FieldKit.") }
        tap("Done")
    }
}

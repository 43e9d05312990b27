/*
 * Opens a single hat's receiver screens from the fleet screen. It checks the live preview,
 * disconnection and reconnection, and the health, storage, recordings backup, Wi-Fi and update
 * pages. Session setup and receivers come from OperatorJobs, and open, tapInHat and preview are
 * added here. open taps the hat's card by its content description and waits for the hat's window,
 * and tapInHat limits taps to that dialog window. preview reads the hat controller's preview
 * state, which the tests compare with what the receiver reports.
 */
package com.garvano.stereorx

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.garvano.stereorx.preview.PreviewUiState
import com.garvano.stereorx.protocol.PreviewTransport
import com.garvano.stereorx.stubs.StandInBleReceiver
import com.garvano.stereorx.stubs.StandInLanServer
import com.garvano.stereorx.stubs.StandInReceiver
import org.junit.Assert.assertEquals
import org.junit.Test

/** One hat's own receiver screens, opened from the fleet screen, with stand-in receivers in range. */
class HatScreensTest : OperatorJobs() {
    private fun open(index: Int) {
        // Scrolls first because the card may sit below the visible part of the fleet list.
        rule.onNode(hasContentDescription("Open ${receivers[index].advertisedName}")).performScrollTo().performClick()
        // Receiver check shows once the hat's window has opened.
        waitUntil { shows("Receiver check") }
    }

    /** A row of the hat's screen or, the last of several, a tab of its bottom bar: inside the hat's window. */
    private fun tapInHat(text: String) {
        // Restricting matches to nodes inside a dialog stops elements of the screen behind the
        // hat's window from matching.
        val nodes = rule.onAllNodes(hasText(text) and hasClickAction() and hasAnyAncestor(isDialog()))
        // The last match is taken. For a label shown both as a row and as a bottom-bar tab, that
        // is the tab.
        val node = nodes[nodes.fetchSemanticsNodes().size - 1]
        // Scrolling fails on nodes outside a scrollable container, so that failure is ignored and
        // the click still happens.
        runCatching { node.performScrollTo() }
        node.performClick()
        rule.waitForIdle()
    }

    /**
     * The non-null assertion fails the test if the app has no controller for that receiver's
     * Bluetooth address.
     */
    private fun preview(index: Int) = rule.activity.fleet.controllerFor(receivers[index].bleAddress)!!.previewState.value

    @Test
    fun livePreviewDecodesTheH265StreamFallsBackToJpegFramesAndAHatLeavesTheSession() {
        // Registers an HEVC decoder so the first hat's H.265 frames can be decoded in the test.
        StandInLanServer.registerHevcDecoder()
        // The second hat offers no H.265, so its preview has to use JPEG frames.
        receivers[1].offersH265 = false
        startSession("Day one", count = 2)

        open(0)
        tapInHat("Record")
        // Waits for a Live state whose frame arrived over H.265.
        waitUntil { (preview(0) as? PreviewUiState.Live)?.frame?.transport == PreviewTransport.H265 }
        assertEquals("h265", receivers[0].previewTransport)
        // None of the waiting or failure messages may remain once frames arrive.
        listOf("Starting preview…", "Finding video connection…", "Waiting for first image…", "Preview unavailable")
            .forEach { rule.onNode(hasText(it)).assertDoesNotExist() }
        tapInHat("Close")

        open(1)
        tapInHat("Record")
        // Waits for the preview image itself to appear, then checks its transport.
        waitUntil { rule.onAllNodes(hasContentDescription("Live receiver preview")).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(PreviewTransport.JPEG, (preview(1) as PreviewUiState.Live).frame.transport)

        tapInHat("Remove from session")
        // After the removal, only hat 1's address remains in the fleet.
        waitUntil { rule.activity.fleet.hats.value.map { it.address } == listOf(receivers[0].bleAddress) }
        rule.onNode(hasContentDescription("Open ${receivers[1].advertisedName}")).assertDoesNotExist()
    }

    @Test
    fun aHatOutOfRangeShowsItIsDisconnectedAndReconnectsWhenAskedOnceBack() {
        startSession("Day one", count = 1)
        open(0)
        ble[0].close()
        lan[0].close()
        // Closing both endpoints takes the hat out of range, and its window shows the disconnect.
        waitUntil { shows("Receiver disconnected") }
        tapInHat("Reconnect")
        // Reconnect starts trying over Bluetooth before the endpoints return. The hat's window
        // comes back once they do.
        waitUntil { shows("Connecting over Bluetooth…") }
        lan[0] = StandInLanServer(receivers[0])
        ble[0] = StandInBleReceiver.inRange(receivers[0])
        waitUntil { shows("Receiver check") }
    }

    @Test
    fun healthStorageRecordingsBackupWifiAndSoftwareUpdateOfOneHat() {
        receivers[0].sessions += StandInReceiver.RecordedSession("day-one-1", 0, 60_000, 400_000_000)
        // A slow upload rate keeps the backup running long enough to pause it.
        receivers[0].uploadBytesPerSecond = 1_000_000
        receivers[0].imuPresent = false
        startSession("Day one", count = 1)
        open(0)

        tapInHat("Receiver check")
        // The camera is reported present, the motion sensor missing.
        waitUntil { shows("Motion sensor") }
        // Only one component, the camera, is reported as detected.
        assertEquals(1, rule.onAllNodes(hasText("Detected by the receiver")).fetchSemanticsNodes().size)
        tapInHat("Home")
        tapInHat("Space on the receiver")
        waitUntil { shows("Finalized recordings") }
        tapInHat("Home")

        tapInHat("Recordings")
        waitUntil { shows("1 reported") }
        tapInHat("Back up all recordings")
        waitUntil { shows("Pause backup") }
        tapInHat("Pause backup")
        waitUntil { shows("Resume backup") }
        // Raising the rate lets the resumed backup complete within the wait.
        receivers[0].uploadBytesPerSecond = 100_000_000_000
        tapInHat("Resume backup")
        waitUntil { shows("Receiver reports backup complete") }
        assertEquals("uploaded", receivers[0].sessions.single().state)
        tapInHat("Home")

        tapInHat("Receiver Wi-Fi")
        waitUntil { shows("Cafe Guest") }
        // Uses tap, which picks the topmost match anywhere, rather than the dialog-limited
        // tapInHat.
        tap("Cafe Guest")
        tap("Connect")
        // Checks the receiver's own Wi-Fi state, not only the screen.
        waitUntil { receivers[0].wifiStateJson().getString("state") == "connected" }
        tap("Done")
        waitUntil { shows("Connected to Cafe Guest") }

        // Refreshing the status makes the Update receiver action appear once a build is available.
        tapInHat("Refresh update status")
        waitUntil { shows("Update receiver") }
        tapInHat("Update receiver")
        waitUntil { receivers[0].installedBuild == 101 && shows("Receiver reports update complete") }
    }
}

package com.garvano.stereorx.ui

import com.garvano.stereorx.stubs.StandInReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReceiverDashboardTest : ReceiverScreenTest(index = 7) {
    @Test
    fun recordsInTheChosenModeAndStops() {
        host { ReceiverDashboard(controller) }
        waitFor { shows("Ready to record") }
        tapDescription("Receiver options")
        tap("Refresh")
        assertFalse(shows("Change receiver"))
        tap("Record")
        waitFor { shows("Choose a mode") }
        tap("Indoor", inDialog = true)
        waitFor { receiver.captureState == "recording" && shows("RECORDING") && shows("Stop") }
        tap("Stop")
        waitFor { receiver.captureState == "idle" && shows("Ready to record") }
    }

    @Test
    fun sessionsSheetListsTheReceiversSessionsAndRunsTheUpload() {
        receiver.sessions += StandInReceiver.RecordedSession("session-7", 1_700_000_000_000, 1_700_000_060_000, 4_000_000)
        receiver.uploadBytesPerSecond = 1_000
        host { ReceiverDashboard(controller) }
        tap("Sessions")
        waitFor { shows("session-7") }
        tap("Upload all")
        waitFor { shows("Pause upload") }
        tap("Pause upload")
        waitFor { shows("Resume upload") }
        assertEquals("paused_user", receiver.sessions.single().state)
        tap("Resume upload")
        waitFor { shows("Pause upload") && receiver.sessions.single().state == "uploading" }
    }
}

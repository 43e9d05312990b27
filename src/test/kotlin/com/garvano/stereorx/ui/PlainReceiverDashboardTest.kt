/*
 * Hosts PlainReceiverDashboard against the linked receiver from ReceiverScreenTest and walks the
 * record, Wi-Fi and update flows by tapping as a user would. Each flow checks both the screen text
 * and the receiver's own state. The last test renders AppHeader alone, under the night qualifier,
 * to check the colour of its title.
 */
package com.garvano.stereorx.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.text.TextLayoutResult
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class PlainReceiverDashboardTest : ReceiverScreenTest(index = 6) {
    private fun hostDashboard() = host { PlainReceiverDashboard(controller, onExportDiagnostics = {}, onRequestNearbyAccess = {}) }

    @Test
    fun recordTabRecordsWithTheChosenProfile() {
        hostDashboard()
        waitFor { shows("Your receiver is ready") }
        tapDescription("Record")
        waitFor { shows("Ready to record") }
        // Several nodes read Record. The one whose text also holds ━ is left out, so the tap lands
        // on the start control.
        tap("Record", matcher = hasText("Record") and !hasText("━"))
        waitFor { shows("RECORDING AS") }
        // The only toggleable node in the sheet is switched, which picks the indoor profile
        // checked further down.
        rule.onNode(isToggleable()).performClick()
        // The confirming Record sits in a dialog. Limiting the match to dialog descendants keeps
        // the tap off the screen's own Record control.
        tap("Record", inDialog = true)
        // Both sides must agree: the receiver reports recording, and the screen shows the
        // confirmed profile and a Stop control.
        waitFor { receiver.captureState == "recording" && shows("Indoor profile confirmed by receiver") && shows("Stop") }
        tap("Stop")
        waitFor { receiver.captureState == "idle" && shows("Saved on your receiver") }
    }

    @Test
    fun wifiSheetJoinsASecuredNetworkAfterAWrongPassword() {
        hostDashboard()
        tap("Receiver Wi-Fi")
        waitFor { shows("FieldKit") && shows("Cafe Guest") }
        tap("FieldKit")
        // hasSetTextAction assumes one text field on screen; onNode fails if several match.
        rule.onNode(hasSetTextAction()).performTextInput("wrong")
        tap("Connect")
        waitFor { shows("Authentication failed") }
        // The field is cleared first so that the new password replaces "wrong" instead of being
        // appended to it.
        rule.onNode(hasSetTextAction()).performTextClearance()
        rule.onNode(hasSetTextAction()).performTextInput("stereo-field")
        tap("Connect")
        waitFor { shows("Connected") && receiver.wifiSsid == "FieldKit" }
    }

    @Test
    fun otaCardHoldsTheUpdateWhileRecording() {
        hostDashboard()
        tap("Refresh update status")
        waitFor { shows("Update receiver") }
        // The capture is started on the receiver, not by a tap, so the card must follow receiver
        // state alone.
        receiver.startCapture("outdoor", 90)
        waitFor { shows("Update after recording") }
        // The card still shows the held action but must not accept a tap.
        rule.onNode(hasText("Update after recording")).assertIsNotEnabled()
        receiver.stopCapture(91)
        waitFor { shows("Update receiver") }
    }

    @Test
    @Config(qualifiers = "night")
    fun headerTitleTakesTheDarkInkInDarkMode() {
        // The header is composed directly, without host(), so this test needs no BLE link or
        // controller start.
        rule.setContent { StereoRxTheme { AppHeader("receiver-01-006", "Ready to record") } }
        val layouts = mutableListOf<TextLayoutResult>()
        rule.onNodeWithText("receiver-01-006").performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layouts) }
        // single() also asserts that the title produced exactly one text layout.
        assertEquals(InkDark, layouts.single().layoutInput.style.color)
    }
}

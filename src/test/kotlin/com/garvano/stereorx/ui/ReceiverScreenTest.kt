/*
 * Forms the base of the Compose screen tests. It builds a compose rule, wrapped in a rule chain,
 * that registers the host activity. It also builds a StandInReceiver with its BLE presence and LAN
 * server, and a ReceiverController remembering that receiver. A subclass calls host() to start the
 * controller, wait for a READY link and compose its screen. It then drives the screen with tap or
 * tapDescription and polls with waitFor and shows. tearDown closes the controller first, then the
 * BLE, LAN and receiver sides it talks to.
 */
package com.garvano.stereorx.ui

import android.os.Looper
import androidx.activity.ComponentActivity
import android.content.ComponentName
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.garvano.stereorx.ReceiverController
import com.garvano.stereorx.ble.BleConnectionState
import com.garvano.stereorx.diagnostics.NoOpDiagnosticRecorder
import com.garvano.stereorx.fleet.RememberedReceiver
import com.garvano.stereorx.stubs.StandInBleReceiver
import com.garvano.stereorx.stubs.StandInLanServer
import com.garvano.stereorx.stubs.StandInReceiver
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.runners.model.Statement
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * One stand-in receiver, in Bluetooth range and serving its LAN side, linked to a real ReceiverController
 * whose screen a test hosts as the app would. [index] keeps the receiver's loopback address apart from other tests'.
 */
abstract class ReceiverScreenTest(index: Int) {
    val rule = createAndroidComposeRule<ComponentActivity>()

    /** The test host activity is no part of the app's manifest: it is registered before the rule starts it. */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                val app = RuntimeEnvironment.getApplication()
                shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
                // base.evaluate is what starts the activity and the test, so registration has to
                // come first.
                base.evaluate()
            }
        }
    }.around(rule)

    protected val receiver = StandInReceiver(index)
    private val inRange = StandInBleReceiver.inRange(receiver)
    private val lan = StandInLanServer(receiver)
    /**
     * Field initialisers run in order, so the receiver and its BLE and LAN sides exist before the
     * controller is built.
     */
    protected val controller = ReceiverController(
        RuntimeEnvironment.getApplication(),
        NoOpDiagnosticRecorder,
        RememberedReceiver(receiver.bleAddress, receiver.advertisedName),
        managesOwnSelection = false,
    )

    @After
    fun tearDown() {
        controller.close()
        inRange.close()
        lan.close()
        receiver.close()
    }

    protected fun host(screen: @Composable () -> Unit) {
        controller.setAppForeground(true)
        controller.start()
        repeat(100) {
            // This waits up to 100 rounds of 200 ms of main-looper time, 20 s in all; once READY
            // is reached, the remaining rounds do nothing.
            if (controller.connectionState.value != BleConnectionState.READY) idle(200)
        }
        // Fails here if the link never reached READY, before any screen is composed.
        assertEquals(BleConnectionState.READY, controller.connectionState.value)
        rule.setContent { StereoRxTheme(screen) }
    }

    /**
     * idleFor moves the paused main looper's clock forward and runs every task that falls due.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    protected fun waitFor(condition: () -> Boolean) {
        // Each round runs 100 ms of looper time, lets Compose settle, checks the condition and
        // then sleeps 5 ms of real time for the receiver's own threads. That gives 30 s of looper
        // time at most, and one final check after the loop.
        repeat(300) {
            idle(100)
            rule.waitForIdle()
            if (condition()) return
            Thread.sleep(5)
        }
        assertTrue("condition not met in time", condition())
    }

    protected fun shows(text: String, matcher: SemanticsMatcher = hasText(text)) =
        rule.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /** Taps the clickable node labelled [text] (in the open dialog when [inDialog]), scrolled into view. */
    protected fun tap(text: String, inDialog: Boolean = false, matcher: SemanticsMatcher = hasText(text)) {
        // Outside a dialog the third matcher accepts every node. onNode throws if no node or more
        // than one node matches.
        val node = rule.onNode(hasClickAction() and matcher and (if (inDialog) hasAnyAncestor(isDialog()) else SemanticsMatcher("any") { true }))
        // performScrollTo throws for a node with no scrollable ancestor; that failure is ignored
        // and the click still goes ahead.
        runCatching { node.performScrollTo() }
        node.performClick()
        rule.waitForIdle()
    }

    protected fun tapDescription(description: String) = tap(description, matcher = hasContentDescription(description))
}

/*
 * Serves as the base class for the Robolectric UI tests. It launches MainActivity on a tall,
 * 411dp-wide screen with three receivers reachable over both BLE and LAN, and with Bluetooth scan
 * and connect permissions denied. Subclasses drive the app through helpers that tap by visible
 * text, answer the permission prompt, run the main looper's clock until a condition holds, and
 * build a session with named hats. Permissions are denied while the test instance is built, before
 * the rule launches the activity. tearDown closes every endpoint and receiver after each test.
 */
package com.garvano.stereorx

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.SurfaceTexture
import android.os.Looper
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.garvano.stereorx.stubs.StandInBleReceiver
import com.garvano.stereorx.stubs.StandInLanServer
import com.garvano.stereorx.stubs.StandInReceiver
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** MainActivity with three stand-in receivers in range (BLE and LAN) and Bluetooth access not yet granted. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
abstract class OperatorJobs {
    protected val app = RuntimeEnvironment.getApplication()
    /**
     * Receivers are built with indexes 1 to 3, and each one gets a LAN server and a Bluetooth
     * endpoint below.
     */
    protected val receivers = (1..3).map { StandInReceiver(index = it) }
    /**
     * The list is mutable so a test can close an entry and put a new one in the same slot to bring
     * a hat back.
     */
    protected val lan = receivers.map(::StandInLanServer).toMutableList()
    /**
     * The also block runs while the test instance is built, so the activity starts without
     * Bluetooth permissions.
     */
    protected val ble = receivers.map(StandInBleReceiver::inRange).toMutableList().also {
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    }
    /**
     * Holds the TextureViews already given a surface, so each view gets only one
     * onSurfaceTextureAvailable call.
     */
    private val surfaced = mutableSetOf<TextureView>()

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Closes everything, including the replacements that tests put into ble and lan.
     */
    @After
    fun tearDown() {
        (ble + lan + receivers).forEach { it.close() }
    }

    /** Answers the pending Bluetooth request as the system does: through the activity's result. */
    protected fun answerBluetooth(allow: Boolean) {
        // Idling first lets the activity issue its permission request.
        rule.waitForIdle()
        // lastRequestedPermission holds the permissions and the request code the activity asked
        // for.
        val request = shadowOf(rule.activity).lastRequestedPermission
        // Only an allow grants the permissions in the shadow app. A denial leaves them denied.
        if (allow) shadowOf(app).grantPermissions(*request.requestedPermissions)
        val result = if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // Builds the result intent that the permission request contract reads: the requested
        // names, plus one result per name, all the same.
        val answer = Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(request.requestedPermissions.size) { result })
        // Dispatching under the requestPermissions key routes the result to the activity's pending
        // permission callback.
        shadowOf(rule.activity).internalCallDispatchActivityResult(
            "@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer,
        )
        rule.waitForIdle()
    }

    /** Lets the main looper's clock run (stand-in adverts, heartbeats, the app's timers) until [condition]. */
    protected fun waitUntil(condition: () -> Boolean) {
        // Runs up to 300 rounds. Each advances 200ms of looper time, about 60 seconds in all, and
        // sleeps 50ms of real time, about 15 seconds in all.
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            rule.waitForIdle()
            // Each round also gives new TextureViews their surface, so preview rendering can go
            // ahead.
            surfaceTextureViews()
            if (condition()) return
            // The real sleep lets other threads make progress between rounds.
            Thread.sleep(50)
        }
        // Checks once more after the loop. On failure, the message lists every text on screen.
        assertTrue("condition not met in time; the screen shows: ${screen()}", condition())
    }

    /** The display's part: a TextureView on screen gets its surface texture, which Robolectric does not give. */
    private fun surfaceTextureViews() {
        // Walks the view tree depth first from each window's decor view.
        fun visit(view: View) {
            // surfaced.add returns false for views already handled, so each listener is called
            // once per view.
            if (view is TextureView && view.isAttachedToWindow && surfaced.add(view)) {
                // Hands a new SurfaceTexture to the view's listener, with the view's current size.
                view.surfaceTextureListener?.onSurfaceTextureAvailable(SurfaceTexture(0), view.width, view.height)
            }
            if (view is ViewGroup) (0 until view.childCount).forEach { visit(view.getChildAt(it)) }
        }
        (listOf(rule.activity.window) + ShadowDialog.getShownDialogs().map { it.window }).forEach { visit(it!!.decorView) }
    }

    /**
     * Collects the text of every semantics node, level by level from each root, for the failure
     * message in waitUntil. The sequence ends at the first level with no children.
     */
    private fun screen(): List<String> = rule.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { root ->
        generateSequence(listOf(root)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten()
            .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { text -> text.text } }
    }

    /**
     * Returns true when any node shows exactly this text.
     */
    protected fun shows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** Taps what shows [text]; of several, the one on top (a dialog's before the screen's behind it). */
    protected fun tap(text: String) {
        // An exact clickable match is preferred. Only when there is none does it fall back to a
        // substring match.
        val nodes = rule.onAllNodes(hasText(text) and hasClickAction()).takeIf { it.fetchSemanticsNodes().isNotEmpty() }
            ?: rule.onAllNodes(hasText(text, substring = true) and hasClickAction())
        // The last match is taken as the topmost, so a dialog's node wins over the screen behind
        // it.
        val node = nodes[nodes.fetchSemanticsNodes().size - 1]
        // performScrollTo fails on nodes outside scrollable containers, so that failure is
        // ignored.
        runCatching { node.performScrollTo() }
        node.performClick()
        rule.waitForIdle()
    }

    /**
     * onNode expects exactly one match, so actions fail if several dialog nodes show the text.
     */
    protected fun dialogButton(text: String): SemanticsNodeInteraction =
        rule.onNode(hasText(text) and hasAnyAncestor(isDialog()))

    /**
     * Like dialogButton, this needs exactly one editable node inside a dialog.
     */
    protected fun dialogField(): SemanticsNodeInteraction = rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog()))

    /**
     * Finds the fleet's hat by the receiver's Bluetooth address. first throws if that hat is not
     * in the fleet.
     */
    protected fun hat(index: Int) = rule.activity.fleet.hats.value.first { it.address == receivers[index].bleAddress }

    /** Grants Bluetooth, starts session [name] and adds the first [count] hats, naming them [names] (blank: none). */
    protected fun startSession(name: String, count: Int, names: List<String> = emptyList()) {
        answerBluetooth(allow = true)
        tap("New session")
        rule.onNode(hasSetTextAction()).performTextInput(name)
        tap("Start session")
        // Waits until every chosen hat is listed, then taps each one to select it.
        waitUntil { receivers.take(count).all { shows(it.advertisedName) } }
        receivers.take(count).forEach { tap(it.advertisedName) }
        // Builds the singular or plural label, so count 1 gives Use 1 hat and count 2 gives Use 2
        // hats.
        val use = if (count == 1) "Use 1 hat" else "Use $count hats"
        waitUntil { shows(use) }
        tap(use)
        // Name fields are matched by index among the editable nodes, so names[0] goes to the first
        // hat. Empty entries are skipped.
        names.forEachIndexed { index, person -> if (person.isNotEmpty()) rule.onAllNodes(hasSetTextAction())[index].performTextInput(person) }
        tap("Save names")
        // The ready text follows the same singular and plural rule.
        waitUntil { shows(if (count == 1) "1 hat ready" else "$count hats ready") }
    }

    /** Connects the session's hats (or the failed ones) to the stand-ins' secured network with [password]. */
    protected fun connectHatsToWifi(password: String, count: Int) {
        // Waits for the secured network to appear in the list before choosing it.
        waitUntil { shows("FieldKit") }
        tap("FieldKit")
        dialogField().performTextInput(password)
        // The connect label includes the count, so count must match the hats the dialog is
        // connecting.
        tap("Connect $count hats")
    }

    protected fun chooserFiles(): List<String>? {
        // Drains started activities until a chooser turns up. Intents before it are consumed, and
        // null means no chooser was started.
        val chooser = generateSequence { shadowOf(rule.activity).nextStartedActivity }
            .firstOrNull { it.action == Intent.ACTION_CHOOSER } ?: return null
        // The chooser wraps the share intent in EXTRA_INTENT. The last path segments of that
        // intent's stream URIs are returned as file names.
        val shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        return shared.getParcelableArrayListExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java)!!.map { it.lastPathSegment!! }
    }
}

// Stand-in for the phone that hosts the app: starts MainActivity under Robolectric with three stand-in receivers
// nearby (advertising over BLE, LAN on 127.0.0.2-4) and Bluetooth access not yet granted, prints what the screen
// shows and acts on lines read from standard input, as the phone's user and system would. It is the host's part
// only; the app runs as it is. Started by stubs/phone.sh (JUnitCore, not Surefire).
package com.garvano.stereorx.stubs

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.SurfaceTexture
import android.net.Uri
import android.os.Looper
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.garvano.stereorx.MainActivity
import java.util.concurrent.TimeUnit
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class Phone {
    // The third receiver's camera offers JPEG preview frames only (no H.265 stream).
    private val receivers = (1..3).map { StandInReceiver(index = it) }.also { it[2].offersH265 = false }
    private val lan = receivers.map(::StandInLanServer).toMutableList()
    // The receivers are in range; the phone's user has not yet given the app Bluetooth access.
    private val ble = receivers.map(StandInBleReceiver::inRange).toMutableList().also {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(*BLUETOOTH_PERMISSIONS)
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun session() {
        StandInLanServer.registerHevcDecoder()
        pass(300)
        show()
        while (true) {
            val line = readLine()?.trim() ?: break
            if (line.isEmpty() || line.startsWith("#")) continue
            println("> $line")
            val (verb, rest) = line.split(" ", limit = 2).let { it[0].lowercase() to it.getOrElse(1) { "" }.trim() }
            val result = runCatching {
                when (verb) {
                    "tap" -> node(rest).performClick()
                    "longpress" -> node(rest).performTouchInput { longClick() }
                    "away" -> away(rest.toInt() - 1)
                    "near" -> near(rest.toInt() - 1)
                    "type" -> rest.split("=", limit = 2).let { (field, value) -> field(field.trim()).performTextReplacement(value.trim()) }
                    "allow", "deny" -> answerPermissions(verb == "allow")
                    "back" -> back()
                    "wait" -> pass(((rest.toDoubleOrNull() ?: 1.0) * 1000).toLong())
                    "show" -> Unit
                    "quit" -> break
                    else -> println("? tap TEXT [#N] | longpress TEXT [#N] | away N | near N | type FIELD = VALUE | allow | deny | back | wait SECONDS | show | quit")
                }
            }
            result.exceptionOrNull()?.let { println("! ${it.message?.lineSequence()?.first()}") }
            pass(500)
            show()
        }
        (ble + lan + receivers).forEach { it.close() }
    }

    /** Receiver [index] leaves range: it stops advertising, its BLE link drops and its LAN side goes. */
    private fun away(index: Int) {
        if (!outOfRange.add(index)) return
        ble[index].close()
        lan[index].close()
    }

    private val outOfRange = mutableSetOf<Int>()

    /** Receiver [index] is back in range; the app's Bluetooth access stays as the user left it. */
    private fun near(index: Int) {
        val application = RuntimeEnvironment.getApplication()
        val granted = application.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
        if (!outOfRange.remove(index)) return
        lan[index] = StandInLanServer(receivers[index])
        ble[index] = StandInBleReceiver.inRange(receivers[index])
        if (!granted) shadowOf(application).denyPermissions(*BLUETOOTH_PERMISSIONS)
    }

    /** Only what shows on the window on top (a dialog or sheet, else the screen) can be reached. */
    private fun onTop(matcher: SemanticsMatcher): SemanticsMatcher {
        val top = rule.onAllNodes(isRoot()).fetchSemanticsNodes(atLeastOneRootRequired = false).lastOrNull()?.root
        return matcher and SemanticsMatcher("on the window on top") { it.root === top }
    }

    /**
     * The node that shows [target] (or is described by it) and can be tapped, scrolled into view; `TEXT #N` takes
     * the N-th of the matches, counted from the top of the screen.
     */
    private fun node(target: String): SemanticsNodeInteraction {
        val text = target.substringBeforeLast(" #").takeIf { target.substringAfterLast(" #").toIntOrNull() != null } ?: target
        val nth = if (text == target) null else target.substringAfterLast(" #").toInt()
        val matchers = listOf(
            hasText(text) and hasClickAction(),
            hasContentDescription(text) and hasClickAction(),
            hasText(text, substring = true, ignoreCase = true) and hasClickAction(),
            hasContentDescription(text, substring = true, ignoreCase = true) and hasClickAction(),
        )
        // A label that cannot be tapped itself stands for the control beside it (a switch, a checkbox).
        val beside = { label: SemanticsNode ->
            label.parent?.children?.firstOrNull { it.config.contains(SemanticsActions.OnClick) }?.id
        }
        val matcher = matchers.map(::onTop).firstOrNull { rule.onAllNodes(it).fetchSemanticsNodes().isNotEmpty() }
            ?: rule.onAllNodes(onTop(hasText(text, substring = true, ignoreCase = true))).fetchSemanticsNodes()
                .firstNotNullOfOrNull(beside)?.let { id -> onTop(SemanticsMatcher("beside \"$text\"") { it.id == id }) }
            ?: error("nothing to tap shows \"$text\"")
        val matches = rule.onAllNodes(matcher).fetchSemanticsNodes()
        // Of several, the last one drawn, unless #N picks one counted from the top of the screen.
        val chosen = if (nth == null) matches.last() else matches.sortedBy { it.boundsInRoot.top }.getOrNull(nth - 1)
            ?: error("only ${matches.size} show \"$text\"")
        return rule.onNode(SemanticsMatcher("\"$target\"") { it.id == chosen.id && it.root === chosen.root })
            .also { runCatching { it.performScrollTo() } }
    }

    /** The text field with [label] as its label or placeholder, else the first field under a text that reads [label]. */
    private fun field(label: String): SemanticsNodeInteraction {
        val labelled = rule.onAllNodes(onTop(hasSetTextAction() and hasText(label, substring = true, ignoreCase = true)))
        if (labelled.fetchSemanticsNodes().isNotEmpty()) return labelled[0]
        val top = rule.onAllNodes(onTop(hasText(label, substring = true, ignoreCase = true))).fetchSemanticsNodes()
            .lastOrNull()?.boundsInRoot?.top ?: error("no field \"$label\"")
        val below = rule.onAllNodes(onTop(hasSetTextAction())).fetchSemanticsNodes().filter { it.boundsInRoot.top >= top }
            .minByOrNull { it.boundsInRoot.top } ?: error("no field under \"$label\"")
        return rule.onNode(SemanticsMatcher("field under \"$label\"") { it.id == below.id && it.root === below.root })
    }

    private var answered: Any? = null
    private var shown: Any? = null

    /** Answers the app's pending permission request as the system dialog would. */
    private fun answerPermissions(allow: Boolean) {
        val activity = rule.activity
        val request = shadowOf(activity).lastRequestedPermission?.takeIf { it !== answered }
            ?: error("no permission request is pending")
        answered = request
        if (allow) shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
        val results = IntArray(request.requestedPermissions.size) {
            if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        }
        // The system's answer, as it reaches the activity: the result of its permission request "activity".
        val answer = Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results)
        rule.runOnUiThread {
            shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer)
        }
    }

    /** The system back key: to the dialog on top, else to the activity. */
    private fun back() = rule.runOnUiThread {
        // Only the latest dialog can take the key. If it was closed while an older dialog still
        // shows, back goes to the activity, whereas a phone sends it to the window on top.
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        if (dialog != null) dialog.onBackPressed() else rule.activity.onBackPressedDispatcher.onBackPressed()
    }

    /** Lets time pass on the main looper and on the receivers' own threads. */
    private fun pass(millis: Long) {
        var left = millis
        while (left > 0) {
            val step = minOf(left, 100L)
            Thread.sleep(step)
            shadowOf(Looper.getMainLooper()).idleFor(step, TimeUnit.MILLISECONDS)
            left -= step
        }
        rule.waitForIdle()
        display()
    }

    /** The phone's compositor: a TextureView on screen gets its surface texture, which Robolectric does not give. */
    private fun display() {
        val windows = listOf(rule.activity.window.decorView) + ShadowDialog.getShownDialogs().mapNotNull { it.window?.decorView }
        fun visit(view: View) {
            if (view is TextureView && view.isAttachedToWindow && displayed.add(view)) {
                // Each TextureView gets a new SurfaceTexture once, sized as it is at that moment.
                // Unlike Android, it never hears onSurfaceTextureSizeChanged or
                // onSurfaceTextureDestroyed. It also stays in displayed after detaching, so it is
                // never offered a surface again.
                view.surfaceTextureListener?.onSurfaceTextureAvailable(SurfaceTexture(0), view.width, view.height)
            }
            if (view is ViewGroup) (0 until view.childCount).forEach { visit(view.getChildAt(it)) }
        }
        rule.runOnUiThread { windows.forEach(::visit) }
    }

    private val displayed = mutableSetOf<TextureView>()

    private fun show() {
        println("--- screen ---")
        // A dialog shows over the screen: the screen behind is named by its first line.
        val roots = rule.onAllNodes(isRoot()).fetchSemanticsNodes(atLeastOneRootRequired = false)
        if (roots.size > 1) println("(over: ${firstText(roots[0])})")
        roots.lastOrNull()?.let { printTexts(it) }
        // Only the latest toast is printed, and reset drops it. Toasts shown earlier in the same
        // pass never appear, whereas a phone shows each in turn.
        ShadowToast.getTextOfLatestToast()?.let { println("[toast] $it"); ShadowToast.reset() }
        shadowOf(rule.activity).lastRequestedPermission?.takeIf { it !== answered && it !== shown }?.let { request ->
            shown = request
            println("[system] Allow Stereo Ops to use ${request.requestedPermissions.joinToString { it.substringAfterLast('.') }}? (allow / deny)")
        }
        // Started activities other than permission requests are only printed. A chooser or share
        // target never opens, and the app gets no result from it, unlike on a phone.
        generateSequence { shadowOf(rule.activity).nextStartedActivity }.filter { it.action != PackageManager.ACTION_REQUEST_PERMISSIONS }.forEach { started ->
            val shared = started.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
            val files = shared?.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java).orEmpty()
            println("[system] ${started.action} \"${started.getCharSequenceExtra(Intent.EXTRA_TITLE) ?: ""}\" ${files.joinToString { it.lastPathSegment.orEmpty() }}")
        }
        println("--------------")
    }

    private fun firstText(node: SemanticsNode): String? = node.config.getOrNull(SemanticsProperties.Text)?.firstOrNull()?.text
        ?: node.children.firstNotNullOfOrNull(::firstText)

    private fun printTexts(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { println("($it)") }
        val off = if (node.config.contains(SemanticsProperties.Disabled)) " (off)" else ""
        node.config.getOrNull(SemanticsProperties.ToggleableState)?.let { println("[${if (it == ToggleableState.On) "x" else " "}]") }
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { if (it.text.isNotBlank() && !it.text.all { c -> c in "■›→ " }) println(it.text + off) }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { println("[${it.text}]") }
        node.children.forEach { printTexts(it) }
    }

    companion object {
        private val BLUETOOTH_PERMISSIONS = arrayOf(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION,
        )

        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(Phone::class.java)
            result.failures.forEach { println(it.trace) }
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}

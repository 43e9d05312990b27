// Stand-in for the phone that hosts the app: starts MainActivity under Robolectric with three stand-in receivers
// nearby (advertising over BLE, LAN on 127.0.0.2-4) and Bluetooth access not yet granted, prints what the screen
// shows and acts on lines read from standard input, as the phone's user and system would. It is the host's part
// only; the app runs as it is. Started by stubs/phone.sh (JUnitCore, not Surefire).
package com.garvano.stereorx.stubs

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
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
    private val receivers = (1..3).map { StandInReceiver(index = it) }
    private val lan = receivers.map(::StandInLanServer)
    // The receivers are in range; the phone's user has not yet given the app Bluetooth access.
    private val ble = receivers.map(StandInBleReceiver::inRange).also {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION,
        )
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
                    "type" -> rest.split("=", limit = 2).let { (field, value) ->
                        rule.onAllNodes(hasSetTextAction() and hasText(field.trim(), substring = true, ignoreCase = true))[0]
                            .performTextReplacement(value.trim())
                    }
                    "allow", "deny" -> answerPermissions(verb == "allow")
                    "back" -> back()
                    "wait" -> pass(((rest.toDoubleOrNull() ?: 1.0) * 1000).toLong())
                    "show" -> Unit
                    "quit" -> break
                    else -> println("? tap TEXT | longpress TEXT | type FIELD = VALUE | allow | deny | back | wait SECONDS | show | quit")
                }
            }
            result.exceptionOrNull()?.let { println("! ${it.message?.lineSequence()?.first()}") }
            pass(500)
            show()
        }
        (ble + lan + receivers).forEach { it.close() }
    }

    /** The first node that shows [text] (or is described by it) and can be tapped, scrolled into view. */
    private fun node(text: String): SemanticsNodeInteraction {
        val matchers = listOf(
            hasText(text) and hasClickAction(),
            hasContentDescription(text) and hasClickAction(),
            hasText(text, substring = true, ignoreCase = true) and hasClickAction(),
            hasContentDescription(text, substring = true, ignoreCase = true) and hasClickAction(),
        )
        val matcher = matchers.firstOrNull { rule.onAllNodes(it).fetchSemanticsNodes().isNotEmpty() }
            ?: error("nothing to tap shows \"$text\"")
        return rule.onAllNodes(matcher)[0].also { runCatching { it.performScrollTo() } }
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
    }

    private fun show() {
        println("--- screen ---")
        rule.onAllNodes(isRoot()).fetchSemanticsNodes(atLeastOneRootRequired = false).forEach { printTexts(it) }
        ShadowToast.getTextOfLatestToast()?.let { println("[toast] $it"); ShadowToast.reset() }
        shadowOf(rule.activity).lastRequestedPermission?.takeIf { it !== answered && it !== shown }?.let { request ->
            shown = request
            println("[system] Allow Stereo Ops to use ${request.requestedPermissions.joinToString { it.substringAfterLast('.') }}? (allow / deny)")
        }
        generateSequence { shadowOf(rule.activity).nextStartedActivity }.filter { it.action != PackageManager.ACTION_REQUEST_PERMISSIONS }.forEach { started ->
            val shared = started.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
            val files = shared?.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java).orEmpty()
            println("[system] ${started.action} \"${started.getCharSequenceExtra(Intent.EXTRA_TITLE) ?: ""}\" ${files.joinToString { it.lastPathSegment.orEmpty() }}")
        }
        println("--------------")
    }

    private fun printTexts(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { println("($it)") }
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { if (it.text.isNotBlank()) println(it.text) }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { println("[${it.text}]") }
        node.children.forEach { printTexts(it) }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(Phone::class.java)
            result.failures.forEach { println(it.trace) }
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}

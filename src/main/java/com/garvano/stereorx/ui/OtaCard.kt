/*
 * Renders a card showing the receiver's over-the-air update status. It draws on two state flows
 * from ReceiverController: the OTA event the receiver reports and the state of the app's last OTA
 * command. OtaCard collects both and works out whether an update is in progress and whether
 * anything failed. Private helpers then turn those states into the icon, headline, error text,
 * version labels and button title. Exactly one button is shown: a disabled loading button while
 * something is pending, an install button when the receiver reports AVAILABLE, and otherwise a
 * refresh button that asks the controller to check again.
 */
package com.garvano.stereorx.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Autorenew
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garvano.stereorx.ReceiverController
import com.garvano.stereorx.protocol.OtaCommandKind
import com.garvano.stereorx.protocol.OtaCommandState
import com.garvano.stereorx.protocol.OtaState

/**
 * Recomposes whenever either flow emits. The recording flag only gates the install button and its
 * hint; it does not block refreshing.
 */
@Composable
fun OtaCard(
    controller: ReceiverController,
    recording: Boolean,
    modifier: Modifier = Modifier,
) {
    val ota by controller.ota.collectAsState()
    val commandState by controller.otaCommandState.collectAsState()
    // The event is null until the receiver has reported anything, so otaState is null too and the
    // headline reads "Waiting for OTA state".
    val event = ota.state
    val otaState = event?.state

    val active = isActiveOtaState(otaState)

    // A failed command counts as a failure even when the receiver's own state looks normal, so a
    // rejected request still turns the icon tint and status dot to the warning look.
    val hasFailure = otaState == OtaState.FAILED || otaState == OtaState.ROLLED_BACK ||
        commandState is OtaCommandState.Failed

    FloatingCard(modifier, Radius.lg, 20.dp, 14.dp) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Icon(otaIcon(otaState), null, Modifier.size(19.dp), tint = if (hasFailure) RecordingRed else Ink)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text("Receiver software", color = Ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                Text(
                    otaHeadline(otaState),
                    color = Muted,
                    fontSize = 12.sp,
                )
            }
            StatusDot(if (hasFailure) DotState.WARN else DotState.OK)
        }

        DetailRow("Installed", releaseLabel(event?.installed, event?.build))

        // The target row appears only when the receiver names a target version or build;
        // releaseLabel copes with either one being missing.
        if (event != null && (event.target != null || event.targetBuild != null)) {
            DetailRow("Latest signed", releaseLabel(event.target, event.targetBuild))
        }

        val sent = event?.sent
        val total = event?.total
        // The bar needs a DOWNLOADING state and both counters, with a positive total, so a missing
        // or zero total hides the bar instead of drawing it.
        if (event != null && otaState == OtaState.DOWNLOADING && sent != null && total != null && total > 0L) {
            TransferProgress(sent, total, null, event.etaSeconds, event.rateBps)
        }

        // A non-blank error from the receiver wins over the command's failure message; with
        // neither, no error text is drawn.
        otaErrorMessage(event?.error, commandState)?.let { message ->
            Text(message, color = RecordingRed, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        }

        // The pending check runs first, so an active update outranks AVAILABLE. For example,
        // DOWNLOADING gives a disabled loading button titled "Downloading on receiver".
        val pendingTitle = otaPendingTitle(otaState, commandState, active)
        if (pendingTitle != null) {
            // Command or update in flight: show a disabled, loading button
            PrimaryPillButton(pendingTitle, {}, enabled = false, loading = true)
        } else if (otaState == OtaState.AVAILABLE) {
            // While recording, the button stays visible but disabled, and its title tells the user
            // to wait.
            PrimaryPillButton(
                if (recording) "Update after recording" else "Update receiver",
                controller::startUpdate,
                enabled = !recording,
                icon = Icons.Filled.Download,
            )
        } else {
            PrimaryPillButton(
                "Refresh update status",
                controller::checkForUpdate,
                icon = Icons.Filled.Refresh,
            )
        }

        if (recording && otaState == OtaState.AVAILABLE) {
            Text("Stop recording before installing the update.", color = Muted, fontSize = 12.sp)
        }
    }
}

/**
 * Lists the in-progress phases. CHECKING is not in the set, so a running check shows the refresh
 * button unless a command is still requesting or accepted.
 */
private fun isActiveOtaState(state: OtaState?): Boolean =
    state in setOf(
        OtaState.DOWNLOADING,
        OtaState.VERIFYING,
        OtaState.STAGING,
        OtaState.RESTARTING,
        OtaState.CONFIRMING,
        OtaState.ROLLING_BACK,
    )

/**
 * Order matters: an active receiver state beats any command state, and a CHECK request is matched
 * before the generic Requesting case so it gets its own wording. Null means nothing is pending,
 * and the caller then picks the button.
 */
private fun otaPendingTitle(
    state: OtaState?,
    command: OtaCommandState,
    active: Boolean,
): String? = when {
    active && state != null -> otaHeadline(state)
    command is OtaCommandState.Requesting && command.command == OtaCommandKind.CHECK -> "Sending OTA command…"
    command is OtaCommandState.Requesting -> "Requesting update…"
    command is OtaCommandState.Accepted -> "Receiver accepted command…"
    else -> null
}

/**
 * This when has no else branch, so every OtaState value and null need a headline here or the code
 * will not compile.
 */
private fun otaHeadline(state: OtaState?): String = when (state) {
    null -> "Waiting for OTA state"
    OtaState.IDLE -> "Ready to check"
    OtaState.CHECKING -> "Receiver is checking the signed release"
    OtaState.CURRENT -> "Receiver reports the current release"
    OtaState.AVAILABLE -> "Receiver reports an update available"
    OtaState.DOWNLOADING -> "Downloading on receiver"
    OtaState.VERIFYING -> "Verifying signature and checksum"
    OtaState.STAGING -> "Staging verified release"
    OtaState.RESTARTING -> "Restarting receiver"
    OtaState.CONFIRMING -> "Confirming receiver health"
    OtaState.COMPLETE -> "Receiver reports update complete"
    OtaState.FAILED -> "Receiver reports update failed"
    OtaState.ROLLING_BACK -> "Rolling back receiver"
    OtaState.ROLLED_BACK -> "Receiver reports rollback complete"
}

/**
 * FAILED and ROLLED_BACK share the warning icon; every other state, null included, falls back to
 * Inventory2.
 */
private fun otaIcon(state: OtaState?): ImageVector = when (state) {
    OtaState.DOWNLOADING -> Icons.Filled.Download
    OtaState.VERIFYING,
    OtaState.CONFIRMING -> Icons.Filled.VerifiedUser
    OtaState.STAGING,
    OtaState.RESTARTING -> Icons.Filled.Autorenew
    OtaState.COMPLETE -> Icons.Filled.CheckCircle
    OtaState.FAILED,
    OtaState.ROLLED_BACK -> Icons.Filled.Warning
    else -> Icons.Filled.Inventory2
}

/**
 * Known receiver codes become user-facing sentences, and any unknown code is shown as it is.
 */
private fun otaErrorMessage(error: String?, command: OtaCommandState): String? {
    val raw = error?.takeIf { it.isNotBlank() }
        ?: (command as? OtaCommandState.Failed)?.message
        ?: return null
    return when (raw) {
        "busy_recording" -> "Stop the active recording before updating."
        "busy_upload" -> "Pause or finish the session upload before updating."
        "ota_busy" -> "The receiver is already handling an update."
        "sha256_mismatch" -> "The receiver rejected a damaged download."
        "invalid_signature" -> "The receiver rejected the release signature."
        "no_internet" -> "The receiver has no validated internet connection."
        "candidate_unhealthy" -> "The new release failed health checks and was rolled back."
        "receiver_did_not_return" -> "The app could not reconnect to verify the receiver version."
        "installed_version_mismatch" -> "The receiver came back on a different version than expected."
        else -> raw
    }
}

/**
 * For example, version "1.4.2" with build 57 gives "v1.4.2 (57)", build 57 alone gives "Build 57",
 * and neither gives a dash.
 */
private fun releaseLabel(version: String?, build: Int?): String = when {
    version != null && build != null -> "v$version ($build)"
    version != null -> "v$version"
    build != null -> "Build $build"
    else -> "—"
}

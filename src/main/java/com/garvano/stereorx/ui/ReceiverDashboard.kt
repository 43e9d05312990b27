/*
 * Renders the receiver's main screen from the controller's flows: device name, status report,
 * capture events, command progress, uploads, OTA and action messages are collected as Compose
 * state, and the screen recomposes when any of them emits. Recording state is worked out once at
 * the top and passed to the header subtitle, the hero card, the record button and the error card,
 * so all of them show the same state. The record button either stops recording directly or opens
 * the profile dialog, and the chosen CaptureProfile is passed to controller.startRecording. The
 * profile dialog and the Wi-Fi and sessions sheets are switched by local remembered flags. Private
 * helpers at the end map command state and status fields to labels, status dots and formatted
 * text.
 */
package com.garvano.stereorx.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.CloudSync
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Memory
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.RadioButtonChecked
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvano.stereorx.ReceiverController
import com.garvano.stereorx.protocol.CaptureCommandState
import com.garvano.stereorx.protocol.CaptureEvent
import com.garvano.stereorx.protocol.CaptureProfile
import com.garvano.stereorx.protocol.CaptureState
import com.garvano.stereorx.protocol.OtaState
import com.garvano.stereorx.protocol.ReceiverStatus
import com.garvano.stereorx.protocol.captureOperatorMessage
import java.util.Locale

/**
 * Top-level screen composable; it reads every value from the controller and sends every user
 * action back to it, keeping only the open or closed flags of its dialogs, sheets and menu as
 * local state.
 */
@Composable
fun ReceiverDashboard(controller: ReceiverController) {
    val deviceName by controller.deviceName.collectAsState()
    val status by controller.status.collectAsState()
    val captureState by controller.capture.collectAsState()
    val captureCommand by controller.captureCommandState.collectAsState()
    val upload by controller.upload.collectAsState()
    val ota by controller.ota.collectAsState()
    val actionMessage by controller.actionMessage.collectAsState()
    var showProfileDialog by remember { mutableStateOf(false) }
    // Unlike the other flags, this one is kept as the MutableState object rather than a delegated
    // var, because the object itself is handed to ShowMenuOpener, ShowMenuCloser and
    // ReceiverMenuContent, while the DropdownMenu reads its value.
    val showCaptureMenu = remember { mutableStateOf(false) }
    var showWifiSheet by remember { mutableStateOf(false) }
    var showSessionsSheet by remember { mutableStateOf(false) }
    // Null until a capture event has been received, so every use below goes through a safe call.
    val confirmedCapture = captureState.state
    // The receiver's status report wins; the last capture event is only a fallback.
    val isRecording = status?.recording ?: confirmedCapture?.recording ?: false

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp),
    ) {
        AppHeader(
            title = deviceName ?: "Receiver",
            subtitle = dashboardSubtitle(isRecording, captureCommand),
            modifier = Modifier.padding(top = 12.dp, bottom = 18.dp),
        ) {
            Box(contentAlignment = Alignment.TopStart) {
                CircleGlyphButton(
                    icon = Icons.Filled.MoreHoriz,
                    contentDescription = "Receiver options",
                    onClick = ShowMenuOpener(showCaptureMenu),
                )
                DropdownMenu(
                    expanded = showCaptureMenu.value,
                    onDismissRequest = ShowMenuCloser(showCaptureMenu),
                ) {
                    // Each item closes the menu before its action runs.
                    with(ReceiverMenuContent(controller, showCaptureMenu)) { invoke() }
                }
            }
        }

        Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
            // The card appears only while the controller holds a non-null message; Dismiss calls
            // controller.clearActionMessage.
            actionMessage?.let {
                MessageCard(message = it, onDismiss = controller::clearActionMessage)
            }
            RecordingHero(
                isRecording = isRecording,
                status = status,
                captureCommand = captureCommand,
                confirmedCapture = confirmedCapture.takeIf {
                    it?.state == CaptureState.RECORDING && it?.recording == true
                }
            )
            // A null OTA state gives a null here, which is not in the set, so the result is false.
            // Any of these six in-progress states makes the record button disabled and changes its
            // title.
            val isOtaActive = ota.state?.state in setOf(
                OtaState.DOWNLOADING,
                OtaState.VERIFYING,
                OtaState.STAGING,
                OtaState.RESTARTING,
                OtaState.CONFIRMING,
                OtaState.ROLLING_BACK,
            )
            // Disabled while a start or stop command is in flight, while an OTA update is active,
            // and when idle unless the status report says the camera is present. For example, with
            // no status yet and nothing recording, cameraPresent is null, so Record stays
            // disabled. Stop stays enabled while recording whatever the camera flag says.
            PrimaryPillButton(
                title = recordingButtonTitle(isRecording, captureCommand, isOtaActive),
                onClick = { if (isRecording) controller.stopRecording() else { showProfileDialog = true } },
                enabled = captureCommand !is CaptureCommandState.Starting &&
                    captureCommand !is CaptureCommandState.Stopping &&
                    !isOtaActive &&
                    (isRecording || status?.cameraPresent == true),
                loading = captureCommand is CaptureCommandState.Starting ||
                    captureCommand is CaptureCommandState.Stopping,
                icon = if (isRecording) Icons.Filled.Stop else Icons.Filled.RadioButtonChecked,
                tint = if (isRecording) RecordingRed else Ink,
            )
            HealthGrid(status)
            // A null or blank SSID counts as not connected. When an SSID is present, the detail
            // line shows the IP, or "Connected" if the receiver reported no IP.
            DashboardLinkCard(
                icon = if (status?.ssid.isNullOrBlank()) Icons.Filled.WifiOff else Icons.Filled.Wifi,
                title = status?.ssid?.takeIf { it.isNotBlank() } ?: "Not connected",
                detail = if (status?.ssid.isNullOrBlank()) {
                    "Tap to ask the receiver to scan"
                } else {
                    status?.ip ?: "Connected"
                },
                onClick = { showWifiSheet = true },
            )
            DashboardLinkCard(
                icon = Icons.Filled.CloudSync,
                title = "Sessions",
                detail = if (upload.listing) {
                    "Receiver is reporting sessions…"
                } else {
                    "${upload.sessions.size} reported"
                },
                onClick = { showSessionsSheet = true },
            )
            OtaCard(controller, isRecording)
            // The warning card is shown only when captureError returns text; its order of sources
            // is set in that function.
            captureError(status, captureCommand, confirmedCapture?.error)?.let {
                WarningCard(message = it)
            }
        }
        Spacer(Modifier.height(40.dp))
    }
    // The dialog and the two sheets are drawn after the scrolling Column, outside its scroll and
    // padding, and each is driven by its own flag.
    if (showProfileDialog) {
        // The flag is cleared before startRecording is called, so the dialog closes on the same
        // choice that starts the capture.
        ProfileDialog(
            onDismiss = { showProfileDialog = false },
            onChoose = { profile ->
                showProfileDialog = false
                controller.startRecording(profile)
            },
        )
    }
    if (showWifiSheet) {
        WifiSheet(controller = controller, onDismiss = { showWifiSheet = false })
    }
    if (showSessionsSheet) {
        SessionsSheet(controller = controller, onDismiss = { showSessionsSheet = false })
    }
}

/**
 * Hero card: while recording it shows a pulsing dot, the elapsed time, the segment count and, if
 * confirmed, the profile and exposure; while idle it shows camera readiness and free space.
 */
@Composable
private fun RecordingHero(
    isRecording: Boolean,
    status: ReceiverStatus?,
    captureCommand: CaptureCommandState,
    confirmedCapture: CaptureEvent?,
) {
    FloatingCard(
        padding = 22.dp,
        radius = Radius.lg,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (isRecording) {
                RecordingDot()
                Spacer(Modifier.width(8.dp))
            }
            Text(
                heroLabel(isRecording, captureCommand),
                color = if (isRecording) RecordingRed else Muted,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.6.sp,
            )
        }
        if (isRecording) {
            Text(
                formatDuration(status?.durationSeconds),
                color = Ink,
                fontSize = 46.sp,
                fontWeight = FontWeight.Bold,
            )
            // The plural is chosen by count: 1 gives "1 segment written" and 3 gives "3 segments
            // written". The line is omitted when the status has no segment count.
            status?.segments?.let {
                Text(
                    "$it segment${if (it == 1) "" else "s"} written",
                    color = Muted,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
            confirmedCapture?.let {
                // Both fields must be present. Exposure comes in nanoseconds and is shown in
                // milliseconds to one decimal, for example 8_333_333 ns gives "8.3 ms confirmed".
                // Locale.US keeps the decimal point as a period on every device.
                if (it.profile != null && it.exposureNs != null) {
                    Text(
                        String.format(
                            Locale.US,
                            "%s · %.1f ms confirmed",
                            profileName(it.profile),
                            it.exposureNs.toDouble() / 1_000_000.0,
                        ),
                        color = Muted,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        } else {
            // Only an explicit false shows "Camera not detected"; an unknown (null) camera flag
            // still reads "Ready to record", even though the record button stays disabled until
            // the flag is true.
            Text(
                if (status?.cameraPresent == false) "Camera not detected" else "Ready to record",
                color = Ink,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
            )
            status?.freeGb?.let {
                Text(
                    String.format(Locale.US, "%.1f GB free", it),
                    color = Muted,
                    fontSize = 14.sp,
                )
            }
        }
    }
}

/**
 * Outdoor sits in the confirm slot, while Indoor and Cancel share the dismiss slot in a Row.
 * Tapping outside calls onDismiss, so no profile is chosen and recording does not start.
 */
@Composable
private fun ProfileDialog(onDismiss: () -> Unit, onChoose: (CaptureProfile) -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = Panel,
        title = ReceiverDashboardComposables.profileDialogTitle,
        text = ReceiverDashboardComposables.profileDialogText,
        confirmButton = {
            TextButton(onClick = ProfileDialogOutdoorAction(onChoose), content = ReceiverDashboardComposables.outdoorButtonLabel)
        },
        dismissButton = {
            Row(verticalAlignment = Alignment.Top) {
                TextButton(onClick = ProfileDialogIndoorAction(onChoose), content = ReceiverDashboardComposables.indoorButtonLabel)
                TextButton(onClick = onDismiss, content = ReceiverDashboardComposables.cancelButtonLabel)
            }
        },
    )
}

@Composable
private fun HealthGrid(status: ReceiverStatus?) {
    // Two rows of two tiles; weight(1f) on each tile gives the two tiles in a row equal widths.
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            HealthTile("Camera", Icons.Filled.CameraAlt, healthValue(status?.cameraPresent), dotState(status?.cameraPresent), Modifier.weight(1f))
            HealthTile("IMU", Icons.Filled.Memory, healthValue(status?.imuPresent), dotState(status?.imuPresent), Modifier.weight(1f))
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The dot is OK at 1.0 GB or more and WARN below that: 0.8 shows "0.8 GB" with WARN,
            // and a missing value shows "—" with UNKNOWN.
            HealthTile(
                "Storage",
                Icons.Filled.Storage,
                status?.freeGb?.let { String.format(Locale.US, "%.1f GB", it) } ?: "—",
                dotState(status?.freeGb?.let { it >= 1.0 }),
                Modifier.weight(1f),
            )
            // Any reported count, including zero, gives OK; only a missing count gives UNKNOWN.
            HealthTile(
                "Segments",
                Icons.Filled.Movie,
                status?.segments?.toString() ?: "—",
                if (status?.segments == null) DotState.UNKNOWN else DotState.OK,
                Modifier.weight(1f),
            )
        }
    }
}

@Composable
private fun HealthTile(
    title: String,
    icon: ImageVector,
    value: String,
    state: DotState,
    modifier: Modifier = Modifier,
) {
    FloatingCard(modifier = modifier, padding = 15.dp) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, null, tint = Muted, modifier = Modifier.size(16.dp))
            // The weighted spacer pushes the status dot to the far edge, with the icon on the
            // opposite side.
            Spacer(Modifier.weight(1f))
            StatusDot(state)
        }
        Column(verticalArrangement = Arrangement.spacedBy(1.dp)) {
            Text(value, color = Ink, fontSize = 19.sp, fontWeight = FontWeight.Bold)
            Text(title, color = InkFaint, fontSize = 12.sp, fontWeight = FontWeight.Medium)
        }
    }
}

/**
 * The whole card is clickable, not just the arrow.
 */
@Composable
private fun DashboardLinkCard(
    icon: ImageVector,
    title: String,
    detail: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    FloatingCard(
        modifier = modifier.clickable(onClick = onClick),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A fixed 24 dp box around the icon lines up the titles across cards whose icons have
            // different widths.
            Box(Modifier.width(24.dp), contentAlignment = Alignment.Center) {
                Icon(icon, null, tint = Ink, modifier = Modifier.size(19.dp))
            }
            Column(
                Modifier
                    .weight(1f)
                    .padding(start = 12.dp),
            ) {
                Text(title, color = Ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Text(
                    detail,
                    color = Muted,
                    fontSize = 13.sp,
                    maxLines = 1,
                )
            }
            Icon(
                Icons.Filled.KeyboardArrowRight,
                null,
                tint = InkFaint,
                modifier = Modifier.size(20.dp),
            )
        }
    }
}

@Composable
private fun MessageCard(message: String, onDismiss: () -> Unit) {
    FloatingCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                message,
                color = Ink,
                fontSize = 13.sp,
                modifier = Modifier.weight(1f),
            )
            TextButton(onClick = onDismiss, content = ReceiverDashboardComposables.dismissButtonLabel)
        }
    }
}

/**
 * A when with no else compiles only while it covers every CaptureProfile, so adding a profile also
 * requires a branch here.
 */
private fun profileName(profile: CaptureProfile): String = when (profile) {
    CaptureProfile.OUTDOOR -> "Outdoor"
    CaptureProfile.INDOOR -> "Indoor"
}

private fun dashboardSubtitle(
    isRecording: Boolean,
    captureCommand: CaptureCommandState,
): String = when {
    captureCommand is CaptureCommandState.Starting -> "stereo · checking camera and motion"
    captureCommand is CaptureCommandState.Stopping -> "stereo · stop requested"
    isRecording -> "stereo · recording"
    else -> "stereo · idle"
}

private fun heroLabel(
    isRecording: Boolean,
    captureCommand: CaptureCommandState,
): String = when {
    captureCommand is CaptureCommandState.Starting -> "PREPARING STEREO"
    captureCommand is CaptureCommandState.Stopping -> "STOP REQUESTED"
    isRecording -> "RECORDING"
    else -> "IDLE"
}

private fun recordingButtonTitle(
    isRecording: Boolean,
    captureCommand: CaptureCommandState,
    isOtaActive: Boolean,
): String = when {
    isOtaActive -> "Receiver update in progress"
    captureCommand is CaptureCommandState.Starting -> "Preparing stereo…"
    captureCommand is CaptureCommandState.Stopping -> "Stopping…"
    isRecording -> "Stop"
    else -> "Record"
}

private fun captureError(
    status: ReceiverStatus?,
    captureCommand: CaptureCommandState,
    captureError: String?,
): String? {
    if (captureCommand is CaptureCommandState.Failed) return captureCommand.message
    if (!captureError.isNullOrBlank()) return captureOperatorMessage(captureError)
    status?.error?.takeIf { it.isNotBlank() }?.let { return captureOperatorMessage(it) }
    return null
}

/**
 * Three-way mapping for presence flags: true and false become labels, and null (no status yet)
 * becomes a dash.
 */
private fun healthValue(value: Boolean?): String = when (value) {
    true -> "Detected"
    false -> "Missing"
    null -> "—"
}

/**
 * Mirrors healthValue: true gives OK, false gives WARN and an unknown value gives UNKNOWN.
 */
private fun dotState(healthy: Boolean?): DotState = when (healthy) {
    true -> DotState.OK
    false -> DotState.WARN
    null -> DotState.UNKNOWN
}

/**
 * No status or no duration shows "0:00". Otherwise minutes and zero-padded seconds: 125 gives
 * "2:05". Minutes are not rolled into hours, so 3725 gives "62:05".
 */
private fun formatDuration(seconds: Int?): String {
    if (seconds == null) return "0:00"
    return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60)
}

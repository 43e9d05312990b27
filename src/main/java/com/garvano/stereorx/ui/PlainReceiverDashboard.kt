/*
 * Renders the receiver dashboard in Jetpack Compose: a bottom navigation bar pinned under a
 * content area that swaps screens according to the controller's dashboardDestination flow. Each
 * screen reads its data by collecting StateFlows from ReceiverController and sends user actions
 * back through controller methods, so the controller holds the shared state and these composables
 * only reflect it. The record screen marks the preview visible while it is composed. It enables
 * its button from camera, command and update state, and routes a start through a profile dialog
 * whose choice goes to startRecording. Helpers at the end turn nullable status values into display
 * text.
 */
package com.garvano.stereorx.ui

import androidx.compose.foundation.BorderStroke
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvano.stereorx.ReceiverController
import com.garvano.stereorx.navigation.DashboardDestination
import com.garvano.stereorx.protocol.CaptureCommandState
import com.garvano.stereorx.protocol.CaptureProfile
import com.garvano.stereorx.protocol.OtaState
import java.util.Locale

/**
 * Outdoor is the starting choice, which matches the dialog's advice to leave the indoor switch off
 * in daylight.
 */
val DEFAULT_CAPTURE_PROFILE = CaptureProfile.OUTDOOR

@Composable
fun PlainReceiverDashboard(
    controller: ReceiverController,
    onExportDiagnostics: () -> Unit,
    onRequestNearbyAccess: () -> Unit
) {
    // Every new value on the flow recomposes this function and swaps the screen in the box below.
    val destination by controller.dashboardDestination.collectAsState()
    Column(Modifier.fillMaxSize()) {
        // weight(1f) gives the content all height left over after the bottom bar, so the bar stays
        // at the bottom whatever the screen's size.
        Box(Modifier.weight(1f)) {
            // Destinations not listed here leave the content box empty while the bottom bar still
            // shows. This includes SETTINGS, which the home top bar selects.
            when (destination) {
                DashboardDestination.HOME -> PlainHomeScreen(
                    controller = controller,
                    onNavigate = controller::selectDashboardDestination,
                    onExportDiagnostics = onExportDiagnostics
                )

                DashboardDestination.RECORD -> PlainRecordScreen(
                    controller = controller,
                    onRequestNearbyAccess = onRequestNearbyAccess
                )

                DashboardDestination.RECORDINGS -> PlainRecordingsScreen(controller)

                DashboardDestination.HEALTH -> PlainHealthScreen(controller)

                DashboardDestination.STORAGE -> PlainStorageScreen(controller)

                else -> Unit
            }
        }
        // The bar uses the same setter as the home screen links, so both routes drive one
        // destination flow.
        PlainBottomNav(
            selected = destination,
            onSelect = controller::selectDashboardDestination
        )
    }
}

@Composable
private fun PlainHomeScreen(
    controller: ReceiverController,
    onNavigate: (DashboardDestination) -> Unit,
    onExportDiagnostics: () -> Unit
) {
    val deviceName by controller.deviceName.collectAsState()
    val status by controller.status.collectAsState()
    val upload by controller.upload.collectAsState()
    val actionMessage by controller.actionMessage.collectAsState()
    // Plain remember, not rememberSaveable, so an open Wi-Fi sheet is closed again after the
    // activity is recreated.
    var showWifi by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize()) {
        PlainTopBar(
            title = "StereoRX",
            trailing = {
                IconButton(onClick = { controller.selectDashboardDestination(DashboardDestination.SETTINGS) }) {
                    settingsLabel()
                }
            }
        )
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp)
        ) {
            // The message card appears only while the controller holds a non-null message.
            actionMessage?.let {
                FloatingCard {
                    Text(it, color = Ink, fontWeight = FontWeight.SemiBold)
                    TextButton(onClick = PlainHomeScreenClearMessageAction(controller)) { dismissMessageLabel() }
                }
            }
            PlainStatusCard(receiverSummary(status))
            // The segment count is pluralised by hand: 1 gives "1 segment", 3 gives "3 segments",
            // and a null status or count gives "Not reported".
            ReceiverFactsCard(
                name = deviceName ?: "StereoRX receiver",
                storage = reportedStorage(status?.freeGb),
                segments = status?.segments?.let { "$it segment${if (it == 1) "" else "s"}" }
                    ?: "Not reported"
            )
            // The button is enabled while recording, so it can be viewed, or when the camera is
            // present. A null status disables it.
            PrimaryPillButton(
                title = if (status?.recording == true) "View recording" else "Start recording",
                onClick = { onNavigate(DashboardDestination.RECORD) },
                enabled = status?.recording == true || status?.cameraPresent == true
            )
            Column {
                Text("Check on things", color = Ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                PlainLinkRow(
                    title = "Receiver check",
                    detail = healthSummary(status?.cameraPresent, status?.imuPresent),
                    onClick = { onNavigate(DashboardDestination.HEALTH) }
                )
                PlainLinkRow(
                    title = "Space on the receiver",
                    detail = reportedStorage(status?.freeGb),
                    onClick = { onNavigate(DashboardDestination.STORAGE) }
                )
                // While a listing is in progress the count is not shown, since the session list
                // may still be partial.
                PlainLinkRow(
                    title = "Recordings",
                    detail = if (upload.listing) "Receiver is reporting recordings"
                    else "${upload.sessions.size} reported by this receiver",
                    onClick = { onNavigate(DashboardDestination.RECORDINGS) }
                )
                PlainLinkRow(
                    title = "Receiver Wi-Fi",
                    detail = receiverNetworkDetail(status?.ssid),
                    onClick = { showWifi = true }
                )
                PlainLinkRow(
                    title = "Export diagnostics",
                    detail = "Share recent connection history with support",
                    onClick = onExportDiagnostics
                )
            }
            OtaCard(
                controller = controller,
                recording = status?.recording == true
            )
            Spacer(Modifier.height(22.dp))
        }
    }

    // The sheet is composed after the main column, outside the scrolling content, and closes by
    // resetting showWifi.
    if (showWifi) WifiSheet(controller, onDismiss = { showWifi = false })
}

@Composable
private fun ReceiverFactsCard(name: String, storage: String, segments: String) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(0.dp),
        colors = CardDefaults.cardColors(containerColor = Panel),
        border = BorderStroke(1.dp, Border)
    ) {
        Column {
            Row(
                modifier = Modifier.fillMaxWidth().padding(18.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The weighted column takes the free width and pushes the "Connected" label to the
                // right edge.
                Column(Modifier.weight(1f)) {
                    Text(name, color = Ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Text("Connected over Bluetooth", color = Muted, fontSize = 13.sp)
                }
                Text("Connected", color = Ink, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
            Row(Modifier.fillMaxWidth()) {
                // Both cells get weight 1, so storage and segments split the row evenly.
                FactCell(storage, "storage available", Modifier.weight(1f))
                FactCell(segments, "reported", Modifier.weight(1f))
            }
        }
    }
}

@Composable
private fun FactCell(value: String, label: String, modifier: Modifier) {
    Column(modifier.padding(18.dp)) {
        Text(value, color = Ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text(label, color = Muted, fontSize = 12.sp)
    }
}

@Composable
private fun PlainRecordScreen(
    controller: ReceiverController,
    onRequestNearbyAccess: () -> Unit
) {
    val deviceName by controller.deviceName.collectAsState()
    val status by controller.status.collectAsState()
    val capture by controller.capture.collectAsState()
    val captureCommandState by controller.captureCommandState.collectAsState()
    val ota by controller.ota.collectAsState()
    val previewState by controller.previewState.collectAsState()
    // Dialog visibility is transient. The chosen profile below is rememberSaveable, so the user's
    // last pick survives recreation.
    var chooseProfile by remember { mutableStateOf(false) }
    var preferredProfile by rememberSaveable {
        DefaultPreferredProfileState()
    }
    // Fall back to the capture event while the receiver status has not reported yet.
    val recording = status?.recording ?: capture.state?.recording ?: false
    val commandBusy = captureCommandState is CaptureCommandState.Starting ||
        captureCommandState is CaptureCommandState.Stopping
    // Recording controls stay disabled while an update is in progress.
    val otaBusy = ota.state?.state in setOf(
        OtaState.DOWNLOADING,
        OtaState.VERIFYING,
        OtaState.STAGING,
        OtaState.RESTARTING,
        OtaState.CONFIRMING,
        OtaState.ROLLING_BACK
    )

    // Keyed on controller, so it runs on entry and again if the controller changes. The returned
    // object's dispose runs when this screen leaves composition or before the key re-runs.
    DisposableEffect(controller) {
        controller.setPreviewVisible(true)
        PreviewVisibilityDisposer(controller)
    }
    Column(Modifier.fillMaxSize()) {
        PlainTopBar(
            title = deviceName ?: "StereoRX receiver",
            subtitle = when {
                recording -> "Recording"
                status?.cameraPresent == true -> "Ready to record"
                else -> "Camera is not ready"
            }
        )
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Arguments are positional, so their order must match PreviewCard's parameter list.
            PreviewCard(
                previewState,
                controller::retryPreview,
                onRequestNearbyAccess,
                controller::previewFramePresented,
                controller::previewFrameDecodeFailed,
                controller::setPreviewSurface
            )
            PlainStatusCard(receiverSummary(status))
            // A null duration shows 00:00:00 rather than hiding the timer.
            Text(
                formatRecordingTime(status?.durationSeconds),
                modifier = Modifier.padding(top = 34.dp),
                color = Ink,
                fontSize = 58.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                recordingExplanation(recording, status?.freeGb),
                modifier = Modifier.padding(horizontal = 24.dp, vertical = 10.dp),
                color = Muted,
                fontSize = 15.sp,
                textAlign = TextAlign.Center
            )
            Box(Modifier.padding(top = 18.dp).size(116.dp), contentAlignment = Alignment.Center) {
                // Stop acts at once, but Record only opens the profile dialog. While a start or
                // stop is pending, or an update is busy, the button is disabled. Otherwise
                // stopping needs only an active recording and starting needs a present camera. The
                // spinner follows commandBusy alone.
                PrimaryPillButton(
                    title = if (recording) "Stop" else "Record",
                    onClick = {
                        if (recording) controller.stopRecording() else chooseProfile = true
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !commandBusy && !otaBusy &&
                        (recording || status?.cameraPresent == true),
                    loading = commandBusy,
                    tint = if (recording) RecordingRed else Ink
                )
            }
            // Shown only once the receiver's capture event carries a profile, not from the local
            // choice.
            capture.state?.profile?.let { profile ->
                Text(
                    "${profileLabel(profile)} profile confirmed by receiver",
                    modifier = Modifier.padding(top = 20.dp),
                    color = Muted,
                    fontSize = 13.sp
                )
            }
            // Appears only when the capture event has a session id. The wording then switches on
            // the merged recording flag.
            capture.state?.sessionId?.let {
                Text(
                    recordingSaveDetail(recording),
                    color = Muted,
                    fontSize = 12.sp
                )
            }
        }
    }

    if (chooseProfile) {
        // onChoose closes the dialog before calling startRecording with the profile the dialog
        // passes back.
        ProfileChoiceDialog(
            selectedProfile = preferredProfile,
            onSelectedProfileChange = { preferredProfile = it },
            recordButtonLabel = "Record",
            onDismiss = { chooseProfile = false },
            onChoose = { selected ->
                chooseProfile = false
                controller.startRecording(selected)
            }
        )
    }
}

@Composable
fun ProfileChoiceDialog(
    selectedProfile: CaptureProfile,
    onSelectedProfileChange: (CaptureProfile) -> Unit,
    recordButtonLabel: String,
    onDismiss: () -> Unit,
    onChoose: (CaptureProfile) -> Unit
) {
    // The switch and title both derive from this flag, so any profile other than INDOOR reads as
    // Outdoor.
    val indoor = selectedProfile == CaptureProfile.INDOOR
    // The confirm button is rebuilt with the current selectedProfile on each recomposition, so
    // toggling the switch changes what is recorded.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = ProfileChoiceAction(onChoose, selectedProfile)) {
                Text(recordButtonLabel)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { cancelLabel() }
        },
        title = {
            Column {
                Text("RECORDING AS", color = Muted, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                Text(if (indoor) "Indoor" else "Outdoor", fontSize = 30.sp, fontWeight = FontWeight.Bold)
            }
        },
        text = {
            Column {
                Text(
                    "Leave this alone for daylight. Turn it on only when the work is under ceiling or lamp light.",
                    color = Muted
                )
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 18.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        "Indoor lighting",
                        color = Ink,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // The switch reports a Boolean, and the handler maps it back to a profile for
                    // the caller to store. The dialog itself keeps no selection state.
                    Switch(
                        checked = indoor,
                        onCheckedChange = ProfileSwitchHandler(onSelectedProfileChange)
                    )
                }
            }
        },
        containerColor = Panel
    )
}

@Composable
private fun cancelLabel() = Text("Cancel")

@Composable
private fun dismissMessageLabel() = Text("Dismiss")

@Composable
private fun settingsLabel() = Text(
    "Settings",
    color = Ink,
    fontSize = 13.sp,
    fontWeight = FontWeight.SemiBold
)

/**
 * A single false outranks everything. Camera true with IMU false gives "Something needs
 * attention", and camera true with IMU null gives the waiting text.
 */
private fun healthSummary(camera: Boolean?, imu: Boolean?) = when {
    camera == false || imu == false -> "Something needs attention"
    camera == true && imu == true -> "Camera and motion sensor are reporting normally"
    else -> "Waiting for complete hardware status"
}

/**
 * Recording takes priority over storage. Otherwise 12.345 GB renders as "12.3 GB is available on
 * the receiver.", and Locale.US keeps the decimal point a dot.
 */
private fun recordingExplanation(recording: Boolean, freeGb: Double?) = when {
    recording -> "The timer advances only while the receiver reports an active recording."
    freeGb != null -> String.format(Locale.US, "%.1f GB is available on the receiver.", freeGb)
    else -> "Storage availability has not been reported yet."
}

/**
 * Example: 3725 seconds gives 01:02:05. Hours are not wrapped, so 360000 seconds gives
 * "100:00:00", since %02d sets only a minimum width.
 */
private fun formatRecordingTime(seconds: Int?): String {
    val value = seconds ?: 0
    return String.format(Locale.US, "%02d:%02d:%02d", value / 3600, (value % 3600) / 60, value % 60)
}

private fun profileLabel(profile: CaptureProfile) = when (profile) {
    CaptureProfile.INDOOR -> "Indoor"
    CaptureProfile.OUTDOOR -> "Outdoor"
}

/**
 * A blank or whitespace-only SSID is treated like null and shows the tap prompt.
 */
fun receiverNetworkDetail(ssid: String?): String =
    ssid?.takeIf { it.isNotBlank() }?.let { "Connected to $it" }
        ?: "Tap to view or change the receiver network"

/**
 * Chooses between the in-progress and finished wording from the recording flag alone.
 */
fun recordingSaveDetail(recording: Boolean) =
    if (recording) "Saving safely on your receiver" else "Saved on your receiver"

/*
 * Renders three receiver detail screens (a health check, free space and the list of recordings)
 * from state that ReceiverController exposes, using collectAsState so each screen recomposes when
 * those values change. Where the receiver has not reported a value, the screens show a hollow mark
 * or "Not reported" rather than a guessed value. The recordings screen calls
 * controller.listSessions once when it enters composition. Its backup card derives a headline, a
 * button label and a click action from the same overall upload state. Per-session cards format
 * start time, size and duration through the private helpers at the end.
 */
package com.garvano.stereorx.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvano.stereorx.ReceiverController
import com.garvano.stereorx.protocol.ReceiverSession
import com.garvano.stereorx.protocol.SessionUploadState
import com.garvano.stereorx.protocol.UploadState
import java.text.DateFormat
import java.util.Date
import java.util.Locale

@Composable
fun PlainHealthScreen(controller: ReceiverController) {
    // A null device name falls back to the default title; a null status means nothing has been
    // reported yet, so every row below receives null health.
    val deviceName by controller.deviceName.collectAsState()
    val status by controller.status.collectAsState()
    Column(Modifier.fillMaxSize()) {
        PlainTopBar("Receiver check", deviceName ?: "StereoRX receiver") {
            IconButton(onClick = PlainHealthRefreshAction(controller)) {
                Icon(Icons.Default.Refresh, contentDescription = "Refresh")
            }
        }
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
        ) {
            PlainStatusCard(receiverSummary(status))
            Text(
                "Parts of the receiver",
                fontWeight = FontWeight.Bold,
                color = Ink,
                fontSize = 16.sp,
                modifier = Modifier.padding(top = 26.dp, bottom = 4.dp)
            )
            // The third argument drives the row's mark, so a missing status gives null and the
            // hollow unknown mark, never a healthy one.
            PlainTruthRow("Camera", reportedHealth(status?.cameraPresent, "Detected by the receiver"), status?.cameraPresent)
            PlainTruthRow("Motion sensor", reportedHealth(status?.imuPresent, "Detected by the receiver"), status?.imuPresent)
            // Storage counts as healthy at 1.0 GB or more: 0.8 gives false and a red "!", 12.3
            // gives true, and an unreported value stays null.
            PlainTruthRow("Storage", reportedStorage(status?.freeGb), status?.freeGb?.let { it >= 1.0 })
            PlainTruthRow("Bluetooth bond", reportedHealth(status?.bleBonded, "Confirmed by the receiver"), status?.bleBonded)
            // Null, empty and whitespace-only errors are all skipped, so the red line appears only
            // for text that has visible content.
            status?.error?.takeIf { it.isNotBlank() }?.let {
                Text(
                    "Receiver report: $it",
                    color = RecordingRed,
                    fontSize = 14.sp,
                    modifier = Modifier.padding(top = 20.dp)
                )
            }
            Text(
                "A check is shown as healthy only after the receiver reports it. The app does not infer camera or sensor health from the Bluetooth connection.",
                color = Muted,
                fontSize = 13.sp,
                modifier = Modifier.padding(vertical = 26.dp)
            )
        }
    }
}

@Composable
private fun PlainTruthRow(title: String, detail: String, healthy: Boolean?) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 17.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Because healthy is a Boolean?, these three branches cover every case without an else,
        // and the color below follows the same three cases.
        val mark = when (healthy) {
            true -> "■"
            false -> "!"
            null -> "□"
        }
        val color = when (healthy) {
            true -> Accent
            false -> RecordingRed
            null -> InkFaint
        }
        Text(mark, color = color, fontSize = 17.sp)
        // weight(1f) gives the text column all the row width left after the mark.
        Column(Modifier.weight(1f).padding(start = 14.dp)) {
            Text(
                title,
                color = Ink,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
            Text(detail, color = Muted, fontSize = 13.sp)
        }
    }
}

@Composable
fun PlainStorageScreen(controller: ReceiverController) {
    val deviceName by controller.deviceName.collectAsState()
    val status by controller.status.collectAsState()
    val upload by controller.upload.collectAsState()
    // The sum over an empty session list is 0, which formatBytes shows as "0.0 MB".
    val bytes = upload.sessions.sumOf { it.bytes }
    Column(Modifier.fillMaxSize()) {
        PlainTopBar("Space", deviceName ?: "StereoRX receiver")
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
        ) {
            // Locale.US keeps a dot as the decimal separator, so 12.34 shows as "12.3 GB" in every
            // device locale.
            Text(
                status?.freeGb?.let { "%.1f GB".format(Locale.US, it) } ?: "Not reported",
                fontSize = 54.sp,
                fontWeight = FontWeight.Bold,
                color = Ink
            )
            // This text checks the same null as the figure above, so "Not reported" is always
            // paired with its explanation.
            Text(
                if (status?.freeGb == null) "The receiver has not reported its available storage."
                else "available on this receiver",
                color = Muted,
                fontSize = 16.sp,
                modifier = Modifier.padding(bottom = 28.dp)
            )
            Text("What the receiver reports", fontWeight = FontWeight.Bold, color = Ink)
            // The count is the size of the session list currently held in the upload state, so it
            // matches the recordings screen.
            StorageFact("Finalized recordings", upload.sessions.size.toString())
            StorageFact("Size of reported recordings", formatBytes(bytes))
            StorageFact("Recording segments", status?.segments?.toString() ?: "Not reported")
            Text(
                "Recording time remaining is not estimated because the receiver does not report a guaranteed recording bitrate. Available gigabytes are shown directly.",
                color = Muted,
                fontSize = 13.sp,
                modifier = Modifier.padding(top = 24.dp)
            )
            Spacer(Modifier.height(28.dp))
        }
    }
}

@Composable
private fun StorageFact(label: String, value: String) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 17.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weighted label takes the free space, which pushes each value to the right edge.
        Text(label, color = Muted, fontSize = 14.sp, modifier = Modifier.weight(1f))
        Text(value, fontWeight = FontWeight.Bold, color = Ink, fontSize = 14.sp)
    }
}

@Composable
fun PlainRecordingsScreen(controller: ReceiverController) {
    val upload by controller.upload.collectAsState()
    // The Unit key never changes, so the listing is requested once per entry into composition and
    // not on recomposition; after that, only the refresh button asks again.
    LaunchedEffect(Unit) { controller.listSessions() }
    Column(Modifier.fillMaxSize()) {
        // While listing is true, the subtitle says the list is being read; otherwise it gives the
        // count, for example "3 reported".
        PlainTopBar(
            "Recordings",
            if (upload.listing) "Reading from the receiver" else "${upload.sessions.size} reported"
        ) {
            IconButton(onClick = PlainRecordingsListAction(controller)) {
                Icon(Icons.Default.Refresh, contentDescription = "Refresh")
            }
        }
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            UploadTruthCard(controller)
            // The loading text appears only while nothing has been listed yet; if a refresh runs
            // while sessions are already held, those cards stay visible.
            if (upload.listing && upload.sessions.isEmpty()) {
                Text("The receiver is reporting its finalized recordings…", color = Muted)
            } else if (upload.sessions.isEmpty()) {
                Text("No finalized recordings were reported.", color = Muted)
            } else {
                // Newest recordings first; sessions without a start time sort last.
                upload.sessions
                    .sortedByDescending { it.startedUnixMs ?: 0L }
                    .forEach { PlainSessionCard(it) }
            }
            Spacer(Modifier.height(28.dp))
        }
    }
}

@Composable
private fun UploadTruthCard(controller: ReceiverController) {
    // The card collects the upload flow itself instead of taking the value from its caller.
    val upload by controller.upload.collectAsState()
    val event = upload.state
    val state = event?.uploadState
    // Used as an expression with no else, this when must name every UploadState value, so a new
    // enum constant will not compile here until it gets a headline.
    val headline = when (state) {
        UploadState.UPLOADING -> "Backing up recordings"
        UploadState.PAUSING -> "Finishing the current upload part"
        UploadState.COMPLETE -> "Receiver reports backup complete"
        UploadState.PAUSED_USER -> "Backup is paused"
        UploadState.WAITING_NETWORK -> "Waiting for receiver internet"
        UploadState.FAILED -> "Backup needs attention"
        UploadState.IDLE -> "Backup is idle"
        null -> "Waiting for backup status"
    }
    Card(
        Modifier.fillMaxWidth(),
        border = BorderStroke(1.dp, Border),
        colors = CardDefaults.cardColors(Panel),
        shape = RoundedCornerShape(0.dp)
    ) {
        Column(Modifier.padding(18.dp)) {
            Text(headline, fontSize = 17.sp, fontWeight = FontWeight.Bold, color = Ink)
            // A percent of 42 reads "42% reported by the receiver"; without a percent, the card
            // explains that only confirmed states are shown.
            Text(
                event?.percent?.let { "$it% reported by the receiver" }
                    ?: "Only receiver-confirmed upload states are shown.",
                color = Muted,
                fontSize = 13.sp,
                modifier = Modifier.padding(top = 5.dp)
            )
            // The label groups states the same way as onClick below, so the two must change
            // together or the button will say one thing and do another.
            val action = when (state) {
                UploadState.UPLOADING, UploadState.WAITING_NETWORK -> "Pause backup"
                UploadState.PAUSING -> "Safely pausing…"
                UploadState.PAUSED_USER -> "Resume backup"
                else -> "Back up all recordings"
            }
            // COMPLETE, FAILED, IDLE and a missing state all fall to the else branch, which offers
            // backing up everything again.
            val onClick: () -> Unit = when (state) {
                UploadState.UPLOADING, UploadState.WAITING_NETWORK -> UploadTruthPauseAction(controller)
                UploadState.PAUSING -> UploadTruthEmptyAction
                UploadState.PAUSED_USER -> UploadTruthResumeAction(controller)
                else -> UploadTruthUploadAllAction(controller)
            }
            // The button is disabled with no sessions, during a listing, and while PAUSING, so the
            // empty PAUSING action is never reached by a click.
            PrimaryPillButton(
                action,
                onClick,
                enabled = upload.sessions.isNotEmpty() && !upload.listing && state != UploadState.PAUSING,
                modifier = Modifier.padding(top = 14.dp)
            )
        }
    }
}

@Composable
private fun PlainSessionCard(session: ReceiverSession) {
    Card(
        Modifier.fillMaxWidth(),
        border = BorderStroke(1.dp, Border),
        colors = CardDefaults.cardColors(Panel),
        shape = RoundedCornerShape(0.dp)
    ) {
        Column(Modifier.padding(18.dp)) {
            // The start time is formatted in the default locale with a medium date and a short
            // time; a session with no start time shows its id instead.
            Text(
                session.startedUnixMs?.let {
                    DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(it))
                } ?: session.id,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
                color = Ink
            )
            // listOfNotNull drops a missing duration, so a session that lacks either timestamp
            // shows only its size, for example "1.5 GB" rather than "1.5 GB · 2m 5s".
            Text(
                listOfNotNull(formatBytes(session.bytes), sessionDuration(session)).joinToString(" · "),
                color = Muted,
                fontSize = 13.sp,
                modifier = Modifier.padding(top = 4.dp)
            )
            // Only FAILED is drawn in red; every other state uses the normal text color.
            Text(
                uploadLabel(session.state),
                color = if (session.state == SessionUploadState.FAILED) RecordingRed else Ink,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(top = 12.dp)
            )
        }
    }
}

/**
 * Both timestamps are required. A stop time earlier than the start is clamped to zero, and integer
 * division truncates: start 1000 and stop 126500 give 125500 ms, so 125 s, shown as "2m 5s".
 */
private fun sessionDuration(session: ReceiverSession): String? {
    val started = session.startedUnixMs ?: return null
    val stopped = session.stoppedUnixMs ?: return null
    val seconds = ((stopped - started).coerceAtLeast(0) / 1000)
    return "${seconds / 60}m ${seconds % 60}s"
}

/**
 * There is no else branch, so every SessionUploadState value needs its own label here.
 */
private fun uploadLabel(state: SessionUploadState): String = when (state) {
    SessionUploadState.LOCAL -> "Only on receiver"
    SessionUploadState.QUEUED -> "Queued for backup"
    SessionUploadState.UPLOADING -> "Backing up"
    SessionUploadState.PAUSING -> "Finishing current upload part"
    SessionUploadState.PAUSED_USER -> "Backup paused"
    SessionUploadState.WAITING_NETWORK -> "Waiting for receiver internet"
    SessionUploadState.UPLOADED -> "Receiver reports backed up"
    SessionUploadState.FAILED -> "Backup failed"
}

/**
 * The divisors are 2^30 and 2^20, so units are binary. Values under one GiB are shown in MB:
 * 1,610,612,736 bytes gives "1.5 GB" and 524,288,000 bytes gives "500.0 MB".
 */
private fun formatBytes(value: Long): String {
    val gb = value / 1_073_741_824.0
    return if (gb >= 1.0) String.format(Locale.US, "%.1f GB", gb)
    else String.format(Locale.US, "%.1f MB", value / 1_048_576.0)
}

/*
 * Renders a modal bottom sheet for reviewing the sessions stored on a receiver and controlling
 * their upload. SessionsSheet collects the controller's upload, upload-command and OTA flows, asks
 * the receiver for its session list once on entry, and passes the collected values down to
 * UploadCard, UploadAction and the session list. The action button is chosen by priority: a
 * receiver update first, then a pending command, then the upload state. The private mapping
 * functions turn each command, upload state and session state into the text and icons shown, and a
 * failed command's message becomes a warning card.
 */
package com.garvano.stereorx.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowCircleUp
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.CloudDone
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.PauseCircle
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.SignalWifiBad
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garvano.stereorx.ReceiverController
import com.garvano.stereorx.protocol.OtaState
import com.garvano.stereorx.protocol.ReceiverSession
import com.garvano.stereorx.protocol.SessionUploadState
import com.garvano.stereorx.protocol.UploadCommandKind
import com.garvano.stereorx.protocol.UploadCommandState
import com.garvano.stereorx.protocol.UploadEvent
import com.garvano.stereorx.protocol.UploadState

/**
 * Upload + session review. Upload commands are acknowledged asynchronously, so the action
 * button shows pending states until the upload state stream catches up.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SessionsSheet(controller: ReceiverController, onDismiss: () -> Unit) {
    // The State object is kept alongside the delegated value so that the refresh slot and the
    // session list receive the State itself, not a snapshot of its current value.
    val uploadState = controller.upload.collectAsState()
    val upload by uploadState
    val command by controller.uploadCommandState.collectAsState()
    val ota by controller.ota.collectAsState()
    // A null OTA state gives null, and null is not in the set, so no OTA report counts as not
    // updating; any OtaState outside these six also counts as not updating.
    val receiverUpdating = ota.state?.state in setOf(
        OtaState.DOWNLOADING, OtaState.VERIFYING, OtaState.STAGING,
        OtaState.RESTARTING, OtaState.CONFIRMING, OtaState.ROLLING_BACK,
    )
    // Skipping the partially expanded stop makes the sheet open at full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Keyed on Unit, this runs once each time the sheet enters composition, not on every
    // recomposition, so reopening the sheet requests a fresh list.
    LaunchedEffect(Unit) { controller.listSessions() }

    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState, containerColor = Background) {
        Column(modifier = Modifier.fillMaxWidth()) {
            SheetHeader("Sessions", onDismiss, modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp)) {
                // The refresh control appears only once at least one session has been reported.
                if (upload.sessions.isNotEmpty()) {
                    SessionsSheetRefreshSlot(controller, uploadState)
                }
            }
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 18.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                UploadCard(
                    event = upload.state,
                    command = command,
                    receiverUpdating = receiverUpdating,
                    hasSessions = upload.sessions.isNotEmpty(),
                    listing = upload.listing,
                    onUploadAll = SessionsSheetUploadAll(controller),
                    onPause = SessionsSheetPauseUpload(controller),
                    onResume = SessionsSheetResumeUpload(controller),
                )

                // Only a Failed command state produces text here; Requesting and Accepted states
                // show up instead as a busy action button.
                commandError(command)?.let { WarningCard(it) }

                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    SectionLabel("On this receiver")
                    // Order matters: an empty list while listing shows a waiting card, an empty
                    // list after listing shows a notice, and a non-empty list is shown even while
                    // listing is still true.
                    when {
                        upload.listing && upload.sessions.isEmpty() ->
                            WaitingCard("Receiver is reporting sessions…")
                        upload.sessions.isEmpty() ->
                            NoticeCard("No finalized sessions were reported.")
                        else -> FloatingCard(padding = 4.dp, spacing = 0.dp) {
                            SessionsSheetSessionList(uploadState)
                        }
                    }
                }
                Spacer(Modifier.height(34.dp))
            }
        }
    }
}

@Composable
private fun UploadCard(
    event: UploadEvent?,
    command: UploadCommandState,
    receiverUpdating: Boolean,
    hasSessions: Boolean,
    listing: Boolean,
    onUploadAll: () -> Unit,
    onPause: () -> Unit,
    onResume: () -> Unit,
) {
    // Both the event and its uploadState must be present; after this early return the compiler
    // treats event as non-null for the rest of the card.
    val state = event?.uploadState
    if (event == null || state == null) {
        WaitingCard("Waiting for the receiver’s upload state…")
        return
    }
    FloatingCard(radius = Radius.lg, padding = 20.dp, spacing = 14.dp) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Icon(
                uploadStateIcon(state), contentDescription = null, modifier = Modifier.size(19.dp),
                tint = if (state == UploadState.FAILED) RecordingRed else Ink,
            )
            Spacer(Modifier.width(10.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(uploadStateTitle(state), color = Ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                // A null internet flag hides this line, so an unknown status is never shown as a
                // negative.
                event.internet?.let {
                    Text(
                        if (it) "Receiver validated internet access" else "Receiver has not validated internet access",
                        color = Muted, fontSize = 12.sp,
                    )
                }
            }
            // Only FAILED and WAITING_NETWORK show a warning dot; PAUSING, PAUSED_USER and
            // COMPLETE all show OK.
            StatusDot(if (state == UploadState.FAILED || state == UploadState.WAITING_NETWORK) DotState.WARN else DotState.OK)
        }

        val total = event.total
        val sent = event.sent
        // Progress needs a known, positive total and a known sent count; a total of 0 or a missing
        // sent value hides the whole progress block.
        if (total != null && total > 0 && sent != null) {
            Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
                TransferProgress(sent, total, event.percent, event.etaSeconds, event.rateBps)
                val done = event.done
                val queued = event.queued
                // The count line needs both values; for example done 3 and queued 2 render as "3
                // done · 2 remaining", and if either is null the line is omitted.
                if (done != null && queued != null) {
                    Text("$done done · $queued remaining", color = Muted, fontSize = 12.sp, fontWeight = FontWeight.Medium)
                }
            }
        }

        event.sessionId?.let { sessionId ->
            Column {
                Text(sessionId, color = Ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Monospace)
                // A blank file name is dropped, and a long one is cut to a single ellipsized line
                // so it cannot stretch the card.
                event.file?.takeIf { it.isNotBlank() }?.let {
                    Text(it, color = Muted, fontSize = 12.sp, fontFamily = FontFamily.Monospace, overflow = TextOverflow.Ellipsis, maxLines = 1)
                }
            }
        }
        // Blank error strings are ignored so that an empty error field does not leave an empty red
        // line.
        event.error?.takeIf { it.isNotBlank() }?.let {
            Text(it, color = RecordingRed, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        }

        UploadAction(state, command, receiverUpdating, hasSessions, listing, onUploadAll, onPause, onResume)
    }
}

@Composable
private fun UploadAction(
    state: UploadState,
    command: UploadCommandState,
    receiverUpdating: Boolean,
    hasSessions: Boolean,
    listing: Boolean,
    onUploadAll: () -> Unit,
    onPause: () -> Unit,
    onResume: () -> Unit,
) {
    // Commands are acknowledged asynchronously, so pending states show a disabled, busy button.
    val pendingTitle = commandPendingTitle(command)
    // The first matching branch wins, so an update in progress hides even a pending command. A
    // pending title overrides the upload state: after a pause is accepted the button reads
    // "Pausing…" for as long as the command state stays Accepted, even if the stream still reports
    // UPLOADING. The disabled branches pass no-op click handlers.
    when {
        receiverUpdating -> PrimaryPillButton("Receiver update in progress…", onClick = SessionsSheetUpdatingNoOp, enabled = false, loading = true)
        pendingTitle != null -> PrimaryPillButton(pendingTitle, onClick = SessionsSheetPendingNoOp, enabled = false, loading = true)
        state == UploadState.PAUSING ->
            PrimaryPillButton("Finishing the current upload part…", onClick = SessionsSheetPausingNoOp, enabled = false, loading = true)
        // WAITING_NETWORK offers Pause as well, so a stalled upload can be paused without waiting
        // for the network.
        state == UploadState.UPLOADING || state == UploadState.WAITING_NETWORK ->
            PrimaryPillButton("Pause upload", onClick = onPause, icon = Icons.Filled.PauseCircle)
        state == UploadState.PAUSED_USER ->
            PrimaryPillButton("Resume upload", onClick = onResume, icon = Icons.Filled.PlayArrow)
        else -> PrimaryPillButton(
            "Upload all", onClick = onUploadAll,
            enabled = hasSessions && !listing, icon = Icons.Filled.CloudUpload,
        )
    }
}

/**
 * Draws one session as a state icon beside its id, its size and state, and optional start and stop
 * times; it is internal, so code outside this file can reuse it.
 */
@Composable
internal fun SessionRow(session: ReceiverSession) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 13.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The fixed 22 by 24 box, together with the top alignment of the row, keeps the icon level
        // with the first text line however many lines follow.
        Box(modifier = Modifier.width(22.dp).height(24.dp), contentAlignment = Alignment.Center) {
            Icon(
                sessionStateIcon(session.state), contentDescription = null, modifier = Modifier.size(16.dp),
                tint = if (session.state == SessionUploadState.FAILED) RecordingRed else Ink,
            )
        }
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(session.id, color = Ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Monospace)
            Text(
                "${formatFileSize(session.bytes)} · ${sessionStateTitle(session.state)}",
                color = Muted, fontSize = 12.sp, fontWeight = FontWeight.Medium,
            )
            session.startedUnixMs?.let {
                // "Start" plus two spaces and "Stop" plus three spaces are both seven characters,
                // so the monospace timestamps line up; either line is skipped when its time is
                // null.
                Text("Start  ${formatUtcTimestamp(it)}", color = InkFaint, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
            }
            session.stoppedUnixMs?.let {
                Text("Stop   ${formatUtcTimestamp(it)}", color = InkFaint, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
            }
        }
    }
}

/**
 * Requesting and Accepted map to separate wordings for each command kind; any other command state
 * returns null, which lets UploadAction fall through to the upload state. The inner when
 * expressions are exhaustive, so a new UploadCommandKind will not compile until it is handled
 * here.
 */
private fun commandPendingTitle(command: UploadCommandState): String? = when (command) {
    is UploadCommandState.Requesting -> when (command.command) {
        UploadCommandKind.UPLOAD_ALL -> "Requesting upload…"
        UploadCommandKind.PAUSE -> "Requesting pause…"
        UploadCommandKind.RESUME -> "Requesting resume…"
    }
    is UploadCommandState.Accepted -> when (command.command) {
        UploadCommandKind.UPLOAD_ALL -> "Starting upload…"
        UploadCommandKind.PAUSE -> "Pausing…"
        UploadCommandKind.RESUME -> "Resuming…"
    }
    else -> null
}

/**
 * Known receiver codes are mapped to readable sentences and any other message is shown verbatim; a
 * Failed state with a null message yields null, so no warning card appears.
 */
private fun commandError(command: UploadCommandState): String? =
    (command as? UploadCommandState.Failed)?.message?.let {
        when (it) {
            "no_internet" -> "The receiver has no validated internet connection."
            "command_rejected" -> "The receiver rejected the upload request."
            "nothing_to_upload" -> "The receiver has no pending finalized sessions to upload."
            "no_pending_upload" -> "The receiver has no paused upload to resume."
            else -> it
        }
    }

/**
 * Each of these when expressions is exhaustive over its enum, so adding a state forces every title
 * and icon mapping to be updated.
 */
private fun uploadStateTitle(state: UploadState) = when (state) {
    UploadState.IDLE -> "Ready to upload"
    UploadState.UPLOADING -> "Uploading"
    UploadState.PAUSING -> "Safely pausing"
    UploadState.PAUSED_USER -> "Paused by you"
    UploadState.WAITING_NETWORK -> "Waiting for internet"
    UploadState.COMPLETE -> "Upload complete"
    UploadState.FAILED -> "Upload failed"
}

private fun uploadStateIcon(state: UploadState) = when (state) {
    UploadState.IDLE -> Icons.Filled.Cloud
    UploadState.UPLOADING -> Icons.Filled.CloudUpload
    UploadState.PAUSING -> Icons.Filled.PauseCircle
    // PAUSING and PAUSED_USER share an icon and are told apart only by their titles.
    UploadState.PAUSED_USER -> Icons.Filled.PauseCircle
    UploadState.WAITING_NETWORK -> Icons.Filled.SignalWifiBad
    UploadState.COMPLETE -> Icons.Filled.CloudDone
    UploadState.FAILED -> Icons.Filled.CloudOff
}

/**
 * Session states differ from the overall upload states: LOCAL, QUEUED and UPLOADED replace IDLE
 * and COMPLETE, and PAUSED_USER is shown simply as "Paused".
 */
private fun sessionStateTitle(state: SessionUploadState) = when (state) {
    SessionUploadState.LOCAL -> "Local"
    SessionUploadState.QUEUED -> "Queued"
    SessionUploadState.UPLOADING -> "Uploading"
    SessionUploadState.PAUSING -> "Safely pausing"
    SessionUploadState.PAUSED_USER -> "Paused"
    SessionUploadState.WAITING_NETWORK -> "Waiting for internet"
    SessionUploadState.UPLOADED -> "Uploaded and verified"
    SessionUploadState.FAILED -> "Failed"
}

/**
 * FAILED uses Warning here, not CloudOff, and SessionRow also tints it with RecordingRed.
 */
private fun sessionStateIcon(state: SessionUploadState) = when (state) {
    SessionUploadState.LOCAL -> Icons.Filled.Storage
    SessionUploadState.QUEUED -> Icons.Filled.Schedule
    SessionUploadState.UPLOADING -> Icons.Filled.ArrowCircleUp
    SessionUploadState.PAUSING -> Icons.Filled.PauseCircle
    SessionUploadState.PAUSED_USER -> Icons.Filled.PauseCircle
    SessionUploadState.WAITING_NETWORK -> Icons.Filled.SignalWifiBad
    SessionUploadState.UPLOADED -> Icons.Filled.CheckCircle
    SessionUploadState.FAILED -> Icons.Filled.Warning
}

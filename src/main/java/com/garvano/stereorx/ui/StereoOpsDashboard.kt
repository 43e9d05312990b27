/*
 * Renders the operator dashboard by collecting the fleet controller's state flows into Compose
 * state, deriving a few values from them, and handing them with callbacks to ArtifactOperatorApp.
 * Most callbacks forward to fleet methods, while dialog visibility, the hat-finding selection and
 * the pending profile target stay in local state. Side effects toggle discovery while the flow is
 * on the find-hats step, auto-select newly discovered hats once each, and clear an operation once
 * its progress reports complete. Overlays for session Wi-Fi, hat detail, session choice, profile
 * choice, stop-all and blocked updates are drawn after the main app when their flags are set.
 */
package com.garvano.stereorx.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.text.font.FontWeight

import com.garvano.stereorx.fleet.FleetController
import com.garvano.stereorx.fleet.FleetOperationState
import com.garvano.stereorx.fleet.OperatorFlowStep
import com.garvano.stereorx.fleet.OperatorJob
import com.garvano.stereorx.fleet.OperatorWorkSession

import java.util.Locale

/**
 * Matched after trimming and lowercasing in recordingSessions, so a record-kind session with one
 * of these names never appears in the session lists.
 */
private val LEGACY_MAINTENANCE_NAMES = setOf("empty hats", "update hats")

@Composable
fun StereoOpsDashboard(fleet: FleetController, onExportDiagnostics: () -> Unit) {
    val hats by fleet.hats.collectAsState()
    val otherRememberedHats by fleet.otherRememberedHats.collectAsState()
    val newNearbyReceivers by fleet.newNearbyReceivers.collectAsState()
    val operation by fleet.operation.collectAsState()
    val sessionWifi by fleet.sessionWifi.collectAsState()
    val partnerRouting by fleet.partnerRouting.collectAsState()
    val maintenance by fleet.maintenance.collectAsState()
    val workSessions by fleet.workSessions.collectAsState()
    // Recomputed on every recomposition from the latest workSessions value.
    val recordingSessions = recordingSessions(workSessions)
    val activeWorkSession by fleet.activeWorkSession.collectAsState()
    val operatorFlow by fleet.operatorFlow.collectAsState()
    val admission by fleet.admission.collectAsState()
    val queuedAdmissionAddresses by fleet.queuedAdmissionAddresses.collectAsState()
    val selectedAddress by fleet.selectedAddress.collectAsState()
    // Null when nothing is selected or the selected address is no longer among hats, which also
    // hides the detail overlay below.
    val selectedReceiver = hats.firstOrNull { it.address == selectedAddress }
    var showSessionChooser by remember { mutableStateOf(false) }
    var showProfileChooser by remember { mutableStateOf(false) }
    var preferredProfile by rememberSaveable { StereoOpsDashboardPreferredProfileState() }
    var pendingProfileReceiver by remember { mutableStateOf<String?>(null) }
    // The state holders are kept alongside the delegated vars so the dialog helpers below can be
    // given the holder itself and reset the flag.
    val confirmStopAllState = remember { mutableStateOf(false) }
    var confirmStopAll by confirmStopAllState
    val blockUpdateStartState = remember { mutableStateOf(false) }
    var blockUpdateStart by blockUpdateStartState
    var showSessionWifi by remember { mutableStateOf(false) }
    var creatingSession by rememberSaveable { StereoOpsDashboardCreatingSessionState() }
    var maintenanceExpanded by rememberSaveable { StereoOpsDashboardMaintenanceExpandedState() }
    // These three are keyed on the active session id, so switching sessions starts them fresh.
    val autoAdmissionAttempts = remember(activeWorkSession?.id) { mutableStateMapOf<String, Boolean>() }
    var findHatsSelection by remember(activeWorkSession?.id) { mutableStateOf<Set<String>>(emptySet()) }
    val autoSelectedHatKeys = remember(activeWorkSession?.id) { mutableStateMapOf<String, Boolean>() }
    // Only hats whose receiver key was absent when finding began count as found in this pass; hats
    // already in the session are left out of selection, cancel and removal.
    val findHatsReceivers = hats.filter {
        fleet.receiverKeyFor(it.address) !in operatorFlow.existingReceiverKeysBeforeFinding
    }
    // Keyed on the step alone: discovery is visible only during FIND_HATS, and entering that step
    // wipes the selection and the bookkeeping maps.
    LaunchedEffect(operatorFlow.step) {
        fleet.setDiscoveryVisible(operatorFlow.step == OperatorFlowStep.FIND_HATS)
        if (operatorFlow.step == OperatorFlowStep.FIND_HATS) {
            findHatsSelection = emptySet()
            autoSelectedHatKeys.clear()
            autoAdmissionAttempts.clear()
        }
    }
    LaunchedEffect(operatorFlow.step, findHatsReceivers) {
        if (operatorFlow.step == OperatorFlowStep.FIND_HATS) {
            // put returns null only the first time an address is recorded, so each hat is
            // auto-selected once. For example, if A was selected and the operator unticked it, a
            // later list with A and B adds only B, giving {B}.
            val newlyDiscovered = findHatsReceivers
                .map { it.address }
                .filter { autoSelectedHatKeys.put(it, true) == null }
            if (newlyDiscovered.isNotEmpty()) findHatsSelection = findHatsSelection + newlyDiscovered
        }
    }
    LaunchedEffect(operation) {
        // Idle is never complete; for Starting or Stopping the progress decides.
        val complete = when (val state = operation) {
            FleetOperationState.Idle -> false
            is FleetOperationState.Starting -> state.progress.complete
            is FleetOperationState.Stopping -> state.progress.complete
        }
        // Clearing is left to the fleet; this effect runs again only when operation changes.
        if (complete) {
            fleet.clearCompletedOperation()
        }
    }

    // Every callback here either forwards to the fleet or updates local dashboard state.
    ArtifactOperatorApp(
        activeSession = activeWorkSession,
        sessions = recordingSessions,
        operatorFlow = operatorFlow,
        hats = hats,
        otherReceivers = otherRememberedHats,
        newNearbyReceivers = newNearbyReceivers,
        admission = admission,
        queuedAdmissionAddresses = queuedAdmissionAddresses,
        operation = operation,
        sessionWifi = sessionWifi,
        partnerRouting = partnerRouting,
        maintenance = maintenance,
        maintenanceExpanded = maintenanceExpanded,
        onExpandMaintenance = { maintenanceExpanded = true },
        creatingSession = creatingSession,
        onCreateSession = {
            if (activeWorkSession?.kind != OperatorJob.RECORD) fleet.beginNewWorkSession()
            creatingSession = true
        },
        onEmptyHats = {
            maintenanceExpanded = true
            fleet.beginMaintenance(OperatorJob.EMPTY)
        },
        onUpdateHats = {
            if (operation != FleetOperationState.Idle || hats.any { it.status?.recording == true }) {
                // Updates are refused while any operation is running or any hat reports recording;
                // a hat with null status counts as not recording.
                blockUpdateStart = true
            } else {
                // The maintenance panel is expanded before the update job begins, matching the
                // empty-hats path.
                maintenanceExpanded = true
                fleet.beginMaintenance(OperatorJob.UPDATE)
            }
        },
        onExportDiagnostics = onExportDiagnostics,
        onSavePartner = fleet::configurePartner,
        onBeginFinding = { name ->
            fleet.createWorkSession(name)
            creatingSession = false
        },
        findHatsSelectedAddresses = findHatsSelection,
        onCancelFinding = {
            findHatsReceivers.forEach { fleet.removeReceiverFromSession(it.address) }
            findHatsSelection = emptySet()
            fleet.abandonHatFinding()
        },
        onToggleFindSelection = { address ->
            findHatsSelection = if (address in findHatsSelection) {
                // Toggling an address already selected removes it; otherwise it is added.
                findHatsSelection - address
            } else {
                findHatsSelection + address
            }
        },
        onRestoreReceiver = fleet::addRememberedReceiverToSession,
        onAddNearby = fleet::addReceiver,
        onRetry = fleet::retryAdmission,
        onRescan = {
            autoAdmissionAttempts.clear()
            fleet.rescan()
        },
        onFindSelected = {
            val selected = findHatsReceivers.filter { it.address in findHatsSelection }
            findHatsReceivers
                .filter { it.address !in findHatsSelection }
                .forEach { fleet.removeReceiverFromSession(it.address) }
            fleet.completeHatFinding(selected.map { it.address })
        },
        keyForReceiver = fleet::receiverKeyFor,
        onRenameReceiver = fleet::setPersonName,
        onNamingBack = fleet::returnToHatFinding,
        onNamingComplete = fleet::completeHatNaming,
        onSwitchSession = { showSessionChooser = true },
        onSelectReceiver = fleet::selectReceiver,
        onLongPress = { address ->
            pendingProfileReceiver = address
            showProfileChooser = true
        },
        onStopReceiver = { address -> fleet.controllerFor(address)?.stopRecording() },
        onStartReady = {
            pendingProfileReceiver = null
            showProfileChooser = true
        },
        onStopAll = { confirmStopAll = true },
        onRefreshReceivers = fleet::refreshFleetConnections,
        onShowHatFinding = fleet::showHatFinding,
        onShowSessionWifi = { showSessionWifi = true },
        onWrap = fleet::beginWrap,
        onResume = fleet::resumeOperation,
        onFinishWrap = fleet::finishWrap,
        onCardCollected = fleet::setCardCollected,
        onStartMaintenance = fleet::startMaintenance,
        onPauseMaintenance = fleet::pauseMaintenanceUpload,
        onResumeMaintenance = fleet::resumeMaintenanceUpload,
        onCollapseMaintenance = { maintenanceExpanded = false },
        onFinishMaintenance = fleet::finishMaintenance,
    )

    // Each hat is labelled by its person name under its receiver key, else "Person n" with a
    // 1-based position; the third unnamed hat shows as "Person 3".
    if (showSessionWifi) {
        SessionWifiDialog(
            sessionWifi,
            hats.mapIndexed { index, receiver ->
                receiver.address to (
                    operatorFlow.personNames[fleet.receiverKeyFor(receiver.address)]
                        ?: "Person ${index + 1}"
                    )
            }.toMap(),
            fleet::scanSessionWifi,
            fleet::connectSessionWifi,
        ) { showSessionWifi = false }
    }
    // The detail view uses the same fallback numbering as the Wi-Fi dialog; closing clears the
    // selection, and removing takes the hat out of the session.
    selectedReceiver?.let { receiver ->
        val key = fleet.receiverKeyFor(receiver.address)
        ArtifactHatDetail(
            receiver,
            operatorFlow.personNames[key] ?: "Person ${hats.indexOf(receiver) + 1}",
            activeWorkSession?.name.orEmpty(),
            fleet.controllerFor(receiver.address),
            onExportDiagnostics,
            { fleet.selectReceiver(null) },
            { fleet.removeReceiverFromSession(receiver.address) },
        )
    }
    if (showSessionChooser) {
        // Only a record-kind active session is passed, so an active maintenance session is shown
        // as no current choice.
        val activeRecordingSession = activeWorkSession?.takeIf { it.kind == OperatorJob.RECORD }
        // The third argument allows changing sessions only while idle with no hat recording.
        ArtifactSessionChooser(
            recordingSessions,
            activeRecordingSession,
            operation is FleetOperationState.Idle && hats.none { it.status?.recording == true },
            {
                // Both start and select close the chooser after calling the fleet.
                fleet.beginNewWorkSession()
                showSessionChooser = false
            },
            {
                fleet.selectWorkSession(it.id)
                showSessionChooser = false
            },
            { showSessionChooser = false },
        )
    }
    // The pending receiver decides the target: set by a long press for one hat, null from
    // start-ready for all ready hats.
    if (showProfileChooser) {
        ProfileChoiceDialog(
            preferredProfile,
            { preferredProfile = it },
            pendingProfileReceiver?.let { "Record" } ?: run {
                // With no single target the label counts hats that can start: 1 gives "Record", 3
                // gives "Record 3 hats", 0 gives "Record 0 hats".
                val readyCount = hats.count { it.canStart }
                if (readyCount == 1) "Record" else "Record $readyCount hats"
            },
            {
                // Dismissing also drops the pending receiver so the next open does not reuse it.
                showProfileChooser = false
                pendingProfileReceiver = null
            },
            { profile ->
                showProfileChooser = false
                val receiver = pendingProfileReceiver
                // A null controller, either because no receiver was pending or because none was
                // returned for it, leads to startReadyHats.
                val controller = receiver?.let(fleet::controllerFor)
                if (controller != null) controller.startRecording(profile) else fleet.startReadyHats(profile)
                // Cleared after starting so the next chooser opening defaults to all ready hats.
                pendingProfileReceiver = null
            },
        )
    }

    // Stop all goes through the fleet's stop intents, so a hat that is offline gets its stop when it
    // reconnects.
    if (confirmStopAll) {
        // Both the dismiss request and the Dismiss button reset the flag through the shared state
        // holder.
        AlertDialog(
            onDismissRequest = StereoOpsDashboardDismissConfirm(confirmStopAllState),
            confirmButton = {
                TextButton(
                    onClick = StereoOpsDashboardStopRecording(fleet, confirmStopAllState),
                ) { Text("Stop all", color = RecordingRed) }
            },
            dismissButton = {
                TextButton(onClick = StereoOpsDashboardDismissConfirm(confirmStopAllState)) { Text("Dismiss", color = Muted) }
            },
            title = { Text("Stop all recordings?", color = Ink, fontWeight = FontWeight.Black) },
            text = { Text("Every hat will finish the current take and return to readiness.", color = Muted) },
            containerColor = Panel,
        )
    }

    // Raised only by the update-hats callback when it refuses to start; OK and outside dismissal
    // both clear it.
    if (blockUpdateStart) {
        AlertDialog(
            onDismissRequest = StereoOpsDashboardUnblockUpdates(blockUpdateStartState),
            confirmButton = {
                TextButton(onClick = StereoOpsDashboardUnblockUpdates(blockUpdateStartState)) { Text("OK", color = Accent) }
            },
            title = { Text("Wait for the session to finish", color = Ink, fontWeight = FontWeight.Black) },
            text = {
                Text(
                    "Update hats is available after the current operation or recording finishes.",
                    color = Muted,
                )
            },
            containerColor = Panel,
        )
    }
}

/**
 * Names are trimmed and lowercased with Locale.ROOT so locale-specific casing rules cannot change
 * the comparison; " Empty Hats " becomes "empty hats" and is excluded.
 */
fun recordingSessions(sessions: List<OperatorWorkSession>): List<OperatorWorkSession> = sessions.filter { session ->
    session.kind == OperatorJob.RECORD &&
        session.name.trim().lowercase(Locale.ROOT) !in LEGACY_MAINTENANCE_NAMES
}

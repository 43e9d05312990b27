/*
 * Draws the operator screens: the main fleet screen, a full-screen dialog for one hat, and a
 * session chooser. Every lasting value comes in as a parameter and every user action goes out
 * through a callback. The composables keep only local editing state: typed names, the partner
 * code, a new session name and a search attempt counter. The main screen branches first on whether
 * a session exists or is being created, then on the operator flow's step, and builds each branch's
 * body inside StepColumn. Person names come from operatorFlow.personNames by receiver key, falling
 * back to operatorPersonName for the hat's list position.
 */
package com.garvano.stereorx.ui

import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.garvano.stereorx.ReceiverController
import com.garvano.stereorx.ble.BleConnectionState
import com.garvano.stereorx.ble.ReceiverDevice
import com.garvano.stereorx.ble.isConnectionJourneyInProgress
import com.garvano.stereorx.fleet.EmptyHatsAction
import com.garvano.stereorx.fleet.FleetHatCondition
import com.garvano.stereorx.fleet.FleetHatSummary
import com.garvano.stereorx.fleet.FleetOperationState
import com.garvano.stereorx.fleet.MaintenanceSnapshot
import com.garvano.stereorx.fleet.OperatorFlowSnapshot
import com.garvano.stereorx.fleet.OperatorFlowStep
import com.garvano.stereorx.fleet.OperatorJob
import com.garvano.stereorx.fleet.OperatorWorkSession
import com.garvano.stereorx.fleet.PartnerRoutingSnapshot
import com.garvano.stereorx.fleet.ReceiverAdmissionState
import com.garvano.stereorx.fleet.SessionWifiSnapshot
import com.garvano.stereorx.fleet.UpdateHatsAction
import com.garvano.stereorx.fleet.canSelectRememberedHat
import com.garvano.stereorx.fleet.emptyHatsAction
import com.garvano.stereorx.fleet.maintenancePresenceLabel
import com.garvano.stereorx.fleet.rememberedHatPresenceLabel
import com.garvano.stereorx.fleet.storageAttentionMessage
import com.garvano.stereorx.fleet.updateHatsAction
import com.garvano.stereorx.permissions.optionalDirectWifiPermissions
import java.util.Locale

/**
 * The operator's fleet screen. With no session it starts one; otherwise it shows the step the
 * session's flow is at: find hats, name them, operate, maintain or wrap.
 */
@Composable
internal fun ArtifactOperatorApp(
    activeSession: OperatorWorkSession?,
    sessions: List<OperatorWorkSession>,
    operatorFlow: OperatorFlowSnapshot,
    hats: List<FleetHatSummary>,
    otherReceivers: List<FleetHatSummary>,
    newNearbyReceivers: List<ReceiverDevice>,
    admission: ReceiverAdmissionState,
    queuedAdmissionAddresses: Set<String>,
    operation: FleetOperationState,
    sessionWifi: SessionWifiSnapshot,
    partnerRouting: PartnerRoutingSnapshot,
    maintenance: MaintenanceSnapshot,
    maintenanceExpanded: Boolean,
    onExpandMaintenance: () -> Unit,
    creatingSession: Boolean,
    onCreateSession: () -> Unit,
    onEmptyHats: () -> Unit,
    onUpdateHats: () -> Unit,
    onExportDiagnostics: () -> Unit,
    onSavePartner: (String) -> Boolean,
    onBeginFinding: (String) -> Unit,
    findHatsSelectedAddresses: Set<String>,
    onCancelFinding: () -> Unit,
    onToggleFindSelection: (String) -> Unit,
    onRestoreReceiver: (String) -> Unit,
    onAddNearby: (ReceiverDevice) -> Unit,
    onRetry: () -> Unit,
    onRescan: () -> Unit,
    onFindSelected: () -> Unit,
    keyForReceiver: (String) -> String,
    onRenameReceiver: (String, String) -> Unit,
    onNamingBack: () -> Unit,
    onNamingComplete: () -> Unit,
    onSwitchSession: () -> Unit,
    onSelectReceiver: (String) -> Unit,
    onLongPress: (String) -> Unit,
    onStopReceiver: (String) -> Unit,
    onStartReady: () -> Unit,
    onStopAll: () -> Unit,
    onRefreshReceivers: () -> Unit,
    onShowHatFinding: () -> Unit,
    onShowSessionWifi: () -> Unit,
    onWrap: () -> Unit,
    onResume: () -> Unit,
    onFinishWrap: () -> Unit,
    onCardCollected: (String, Boolean) -> Unit,
    onStartMaintenance: () -> Unit,
    onPauseMaintenance: () -> Unit,
    onResumeMaintenance: () -> Unit,
    onCollapseMaintenance: () -> Unit,
    onFinishMaintenance: () -> Unit,
) {
    // Looks up a stored name by keyForReceiver(address), not by the raw address. With no stored
    // name, the hat's position picks a default, so index 0 gives operatorPersonName(0). A hat
    // whose position changes can therefore get a different default.
    val personName = { index: Int, hat: FleetHatSummary ->
        operatorFlow.personNames[keyForReceiver(hat.address)] ?: operatorPersonName(index)
    }
    // Each branch adds a top bar and then a StepColumn, which takes the remaining height and
    // scrolls.
    Column(Modifier.fillMaxSize().background(Background)) {
        // Creating a session takes precedence over a running one, so the setup screen shows even
        // while a session is active. The else branch is reached only with a non-null
        // activeSession, which is why activeSession.name needs no null check below.
        if (activeSession == null || creatingSession) {
            PlainTopBar("Stereo Ops", "No session running", trailing = {
                TextButton(onClick = onUpdateHats, content = UpdatesButtonLabel.content)
            })
            StepColumn {
                // While creating, a card with a name field replaces the New session button.
                // Confirming it hands the trimmed name to onBeginFinding, not to onCreateSession.
                if (creatingSession) {
                    NewSessionCard(sessions, onBeginFinding)
                } else {
                    FloatingCard {
                        Text("Start a session, then find the hats you will use.", color = Muted)
                        PrimaryPillButton("New session", onClick = onCreateSession)
                    }
                }
                // The sessions link appears only when earlier sessions exist. The empty-hats and
                // diagnostics links are always shown here and again on the operate step.
                if (sessions.isNotEmpty()) PlainLinkRow("Sessions", "Open an earlier session", onSwitchSession)
                PlainLinkRow("Empty hats", "Back up every recording from the hats", onEmptyHats)
                PlainLinkRow("Export diagnostics", "Share the app's event log", onExportDiagnostics)
            }
        } else when (operatorFlow.step) {
            // The find step shows three groups: nearby devices not yet added, saved hats that can
            // be restored, and hats found since finding began. The bottom button confirms
            // whichever found hats are checked.
            OperatorFlowStep.FIND_HATS -> {
                // The attempt count rises before each search or retry, so the empty list can tell
                // a first search from a later one.
                val searchAttempt = remember { mutableStateOf(0) }
                // Rescan goes through RefreshAttemptAction with the same counter, so after a
                // rescan the empty nearby list no longer shows its first-search wording.
                PlainTopBar("Find hats", activeSession.name, trailing = {
                    TextButton(
                        onClick = RefreshAttemptAction(onRescan, searchAttempt),
                        content = RescanButtonLabel.content,
                    )
                })
                StepColumn {
                    // Only one admission is shown at a time. Connecting and verifying show a
                    // waiting card with the device name, or its address when it has none. A
                    // failure shows its explanation and a retry button. Idle adds nothing.
                    when (admission) {
                        is ReceiverAdmissionState.Connecting -> WaitingCard("Connecting to ${admission.device.name ?: admission.device.address}…")
                        is ReceiverAdmissionState.Verifying -> WaitingCard("Checking ${admission.device.name ?: admission.device.address}…")
                        is ReceiverAdmissionState.Failed -> {
                            WarningCard(admission.explanation)
                            // A retry here moves the same counter as rescan, so both switch the
                            // empty-list text.
                            TextButton(onClick = RetryAttemptAction(onRetry, searchAttempt)) {
                                Text("Try again", color = Ink, fontWeight = FontWeight.Bold)
                            }
                        }
                        ReceiverAdmissionState.Idle -> Unit
                    }
                    SectionLabel("Nearby")
                    // With counter 0 the card says the search is under way. After any rescan or
                    // retry it asks the operator to keep the hats on and close.
                    if (newNearbyReceivers.isEmpty()) {
                        NoticeCard(if (searchAttempt.value == 0) "Looking nearby over Bluetooth…" else "Still looking. Keep the hats on and close by.")
                    }
                    // Each nearby row's status is matched to the admission by address. The first
                    // matching case wins: failed, then connecting, then verifying, then queued. So
                    // a device that is both failed and queued shows the failure text.
                    newNearbyReceivers.forEach { device ->
                        val failed = (admission as? ReceiverAdmissionState.Failed)?.device?.address == device.address
                        val detail = when {
                            failed -> "Couldn’t add · tap to try again"
                            (admission as? ReceiverAdmissionState.Connecting)?.device?.address == device.address -> "Connecting…"
                            (admission as? ReceiverAdmissionState.Verifying)?.device?.address == device.address -> "Checking…"
                            device.address in queuedAdmissionAddresses -> "Waiting to be added"
                            else -> "Tap to add"
                        }
                        // NearbyDeviceAction gets the failed flag along with both the retry and
                        // add callbacks, so a tap on a failed row is handled with that flag set.
                        PlainLinkRow(device.name ?: device.address, detail, NearbyDeviceAction(failed, onRetry, onAddNearby, device))
                    }
                    // The Saved hats heading appears only when there are other receivers. Each
                    // row's add button is disabled whenever canSelectRememberedHat returns false
                    // for that hat.
                    if (otherReceivers.isNotEmpty()) SectionLabel("Saved hats")
                    otherReceivers.forEach { hat ->
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            // weight(1f) gives the name column the free width, which keeps the add
                            // button at the row's end.
                            Column(Modifier.weight(1f)) {
                                Text(hat.name, color = Ink, fontWeight = FontWeight.Bold)
                                Text(rememberedHatPresenceLabel(hat), color = Muted, fontSize = 13.sp)
                            }
                            TextButton(
                                onClick = AddRememberedHatAction(onRestoreReceiver, hat),
                                enabled = canSelectRememberedHat(hat),
                                content = AddButtonLabel.content,
                            )
                        }
                    }
                    // Found keeps only hats whose receiver key was not already known when finding
                    // began, so the session's earlier hats do not reappear here. The comparison is
                    // by key, while the checked set below is by address.
                    val found = hats.filter { keyForReceiver(it.address) !in operatorFlow.existingReceiverKeysBeforeFinding }
                    if (found.isNotEmpty()) SectionLabel("Found")
                    found.forEach { hat ->
                        Row(
                            Modifier.fillMaxWidth().clickable(onClick = ToggleHatSelectionAction(onToggleFindSelection, hat)),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // onCheckedChange is null because the whole row is clickable and
                            // toggles the selection. The checkbox only shows whether the address
                            // is in the selected set.
                            Checkbox(checked = hat.address in findHatsSelectedAddresses, onCheckedChange = null)
                            Text(hat.name, color = Ink, fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = 10.dp))
                        }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        TextButton(onClick = onCancelFinding) { Text("Cancel", color = Muted) }
                        // The label follows the count: 1 gives "Use 1 hat" and 3 gives "Use 3
                        // hats". With nothing selected the button is disabled and reads "Use 0
                        // hats".
                        val count = findHatsSelectedAddresses.size
                        PrimaryPillButton(
                            if (count == 1) "Use 1 hat" else "Use $count hats",
                            onClick = onFindSelected,
                            enabled = count > 0,
                        )
                    }
                }
            }

            // Name step: one field per hat, pre-filled from stored names and handed on only when
            // the operator saves.
            OperatorFlowStep.NAME_HATS -> {
                // remember has no keys, so the map is built once when this step enters
                // composition. Later changes to hats or personNames do not refill it. It is not
                // saveable, so a configuration change rebuilds it from stored names and typed
                // edits are dropped.
                val names = remember {
                    // The edit map is keyed by hat address, while stored names are read by
                    // receiver key. A hat with no stored name gets no entry and shows an empty
                    // field.
                    mutableStateMapOf<String, TextFieldValue>().apply {
                        hats.forEach { hat ->
                            operatorFlow.personNames[keyForReceiver(hat.address)]?.let { put(hat.address, TextFieldValue(it)) }
                        }
                    }
                }
                PlainTopBar("Name the hats", "Who wears each hat?")
                StepColumn {
                    // An empty field shows that position's default person name as placeholder
                    // text, the same default the other steps fall back to.
                    hats.forEachIndexed { index, hat ->
                        OutlinedTextField(
                            value = names[hat.address] ?: TextFieldValue(),
                            onValueChange = NameFieldChangeAction(names, hat),
                            label = { Text(hat.name) },
                            placeholder = { Text(operatorPersonName(index)) },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        TextButton(onClick = onNamingBack) { Text("Back", color = Muted) }
                        // SaveNamesAction receives the edit map object itself, not a copy of its
                        // entries, together with the hats and both callbacks.
                        PrimaryPillButton("Save names", onClick = SaveNamesAction(hats, onNamingComplete, onRenameReceiver, names))
                    }
                }
            }

            // The maintain step serves both jobs. OperatorJob.EMPTY means emptying hats; any other
            // job is shown as updating.
            OperatorFlowStep.MAINTAIN -> {
                val emptying = maintenance.job == OperatorJob.EMPTY
                // The subtitle reads, for example, "2 of 5 hats done · 40%", built from the
                // snapshot's completed count, hat count and percent.
                PlainTopBar(
                    if (emptying) "Empty hats" else "Update hats",
                    "${maintenance.completedHatCount} of ${maintenance.hats.size} hats done · ${maintenance.percent}%",
                    trailing = {
                        TextButton(onClick = if (maintenanceExpanded) onCollapseMaintenance else onExpandMaintenance) {
                            // This only calls the collapse or expand callback. The expanded flag
                            // comes back in as a parameter.
                            Text(if (maintenanceExpanded) "HIDE" else "SHOW", color = Ink, fontWeight = FontWeight.Bold, fontSize = 11.sp)
                        }
                    },
                )
                StepColumn {
                    // The per-hat list shows only when expanded. A hat's presence label wins
                    // whenever maintenancePresenceLabel returns one. Otherwise emptying shows the
                    // upload percent, and updating shows the OTA state's wire value, or "waiting"
                    // when no state exists yet.
                    if (maintenanceExpanded) FloatingCard {
                        maintenance.hats.forEach { hat ->
                            DetailRow(
                                hat.name,
                                maintenancePresenceLabel(hat) ?: if (emptying) {
                                    "${hat.uploadProgressPercent}%"
                                } else {
                                    hat.ota.state?.state?.wireValue ?: "waiting"
                                },
                            )
                        }
                    }
                    // Both actions are computed from the same snapshot on every composition, but
                    // only the one that matches the job drives the label and the enabled state.
                    val uploadAction = emptyHatsAction(maintenance)
                    val updateAction = updateHatsAction(maintenance)
                    // One handler serves every button state. It receives the job flag, both
                    // actions and every callback it may route to.
                    val onMaintenanceButton = MaintenanceButtonAction(
                        emptying, uploadAction, onShowSessionWifi, onPauseMaintenance, onResumeMaintenance,
                        onStartMaintenance, updateAction, onFinishMaintenance,
                    )
                    // While an upload can be paused, a plain pause text button replaces the
                    // primary pill. That is why maintenanceButtonLabel has no PAUSE case.
                    if (emptying && uploadAction == EmptyHatsAction.PAUSE) {
                        TextButton(onClick = onMaintenanceButton, content = PauseUploadButtonLabel.content)
                    } else {
                        // Emptying keeps the pill enabled in every state. Updating disables it
                        // only for NONE, which is also the case whose label reads "Working…".
                        PrimaryPillButton(
                            maintenanceButtonLabel(emptying, uploadAction, updateAction, maintenance.availableUpdateCount),
                            onClick = onMaintenanceButton,
                            enabled = emptying || updateAction != UpdateHatsAction.NONE,
                        )
                    }
                    // The done button is always shown and calls onFinishMaintenance directly, not
                    // through the main handler. Its label is built by MaintenanceDoneLabel from
                    // the snapshot.
                    TextButton(onClick = onFinishMaintenance) { with(MaintenanceDoneLabel(maintenance)) { Content() } }
                }
            }

            // Wrap step: the operator ticks off each hat's card. Ticks are read by receiver key
            // from collectedReceiverKeys.
            OperatorFlowStep.WRAP -> {
                PlainTopBar("Wrap up", "Collect the card from each hat")
                StepColumn {
                    hats.forEachIndexed { index, hat ->
                        val key = keyForReceiver(hat.address)
                        val collected = key in operatorFlow.collectedReceiverKeys
                        // toggleable passes the new value, so onCardCollected gets the address and
                        // whether the card is now marked collected. The checkbox has no handler of
                        // its own.
                        Row(
                            Modifier.fillMaxWidth().toggleable(collected) { onCardCollected(hat.address, it) },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Checkbox(checked = collected, onCheckedChange = null)
                            Column(Modifier.padding(start = 10.dp)) {
                                Text(personName(index, hat), color = Ink, fontWeight = FontWeight.Bold)
                                // Counts and seconds are keyed by receiver key. A hat with no
                                // entry shows "0 takes", and formatSessionDuration receives null
                                // for its seconds.
                                Text(
                                    "${hat.name} · ${operatorFlow.confirmedRecordingCounts[key] ?: 0} takes · " +
                                        formatSessionDuration(operatorFlow.confirmedRecordingSeconds[key]),
                                    color = Muted,
                                    fontSize = 13.sp,
                                )
                            }
                        }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        TextButton(onClick = onResume) { Text("Resume", color = Muted) }
                        PrimaryPillButton("Finish session", onClick = onFinishWrap)
                    }
                }
            }

            // Operate step: the headline shows how many hats are recording, or else how many are
            // ready. Tiles list each hat, and one full-width button starts or stops them in bulk.
            OperatorFlowStep.OPERATE -> {
                // Both counts come from the same list, recording by condition and ready by
                // canStart. They feed both the headline and bulkRecordingControl.
                val recordingCount = hats.count { it.condition == FleetHatCondition.RECORDING }
                val readyCount = hats.count { it.canStart }
                PlainTopBar(
                    activeSession.name,
                    if (recordingCount > 0) "$recordingCount recording" else readyHatHeadline(readyCount),
                    trailing = {
                        TextButton(onClick = onUpdateHats, content = UpdatesButtonLabel.content)
                    },
                )
                StepColumn {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        TextButton(onClick = onShowSessionWifi, content = NetworkButtonLabel.content)
                        TextButton(onClick = onRefreshReceivers, content = RefreshButtonLabel.content)
                        Spacer(Modifier.weight(1f))
                        // The Spacer pushes this add button to the right. It reopens hat finding
                        // for the running session.
                        TextButton(onClick = onShowHatFinding, content = AddButtonLabel.content)
                    }
                    // The whole Wi-Fi status row is clickable and opens the same session Wi-Fi
                    // screen as the network button above.
                    Row(Modifier.clickable(onClick = onShowSessionWifi).padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                        // The first argument is true only when at least one hat is online and
                        // every online hat is connected. So 3 of 3 gives true, while 2 of 3 or 0
                        // of 0 gives false. The last argument is true when any hat is connected.
                        with(
                            WifiStatusRowContent(
                                sessionWifi.onlineCount > 0 && sessionWifi.connectedCount == sessionWifi.onlineCount,
                                sessionWifi,
                                sessionWifi.connectedCount > 0,
                            ),
                        ) { Content() }
                    }
                    // A storage warning shows only when storageAttentionMessage returns text for
                    // the current hats.
                    storageAttentionMessage(hats)?.let { WarningCard(it) }
                    // Bulk progress shows the confirmed count against the target, for example
                    // "Starting 2 of 4 hats…". Idle shows nothing.
                    when (operation) {
                        is FleetOperationState.Starting -> WaitingCard("Starting ${operation.progress.confirmedCount} of ${operation.progress.targetCount} hats…")
                        is FleetOperationState.Stopping -> WaitingCard("Stopping ${operation.progress.confirmedCount} of ${operation.progress.targetCount} hats…")
                        FleetOperationState.Idle -> Unit
                    }
                    // Tiles use the same stored-name-then-position rule as the wrap step.
                    hats.forEachIndexed { index, hat ->
                        HatTile(index, hat, personName(index, hat), onStopReceiver, onLongPress, onSelectReceiver)
                    }
                    // bulkRecordingControl picks the label, the enabled state, whether the control
                    // is destructive, and the action. STOP calls onStopAll; any other action calls
                    // onStartReady. A destructive control turns the button red instead of accent.
                    val control = bulkRecordingControl(recordingCount, readyCount)
                    Button(
                        onClick = if (control.action == BulkRecordingAction.STOP) onStopAll else onStartReady,
                        enabled = control.enabled,
                        shape = RoundedCornerShape(0.dp),
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = if (control.destructive) RecordingRed else Accent),
                    ) { with(RecordButtonLabel(control.label)) { invoke() } }
                    PartnerCodeCard(partnerRouting, onSavePartner)
                    // These links repeat the no-session screen's empty and diagnostics links and
                    // add session switching and wrap.
                    PlainLinkRow("Switch session", "Open another session or start a new one", onSwitchSession)
                    PlainLinkRow("Empty hats", "Back up every recording from the hats", onEmptyHats)
                    PlainLinkRow("Export diagnostics", "Share the app's event log", onExportDiagnostics)
                    PlainLinkRow("Wrap", "Finish recording and collect the cards", onWrap)
                }
            }
        }
    }
}

/**
 * Shared body for every step: weight(1f) takes the height left below the top bar, the column
 * scrolls vertically, and children are spaced 10dp apart. It extends ColumnScope because weight
 * exists only there, so it can only be called inside a Column.
 */
@Composable
private fun ColumnScope.StepColumn(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 18.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        content = content,
    )
}

@Composable
private fun NewSessionCard(sessions: List<OperatorWorkSession>, onCreate: (String) -> Unit) {
    val nameState = rememberSaveable { mutableStateOf("") }
    // Only the trimmed text is checked and submitted. The field keeps exactly what was typed.
    val cleaned = nameState.value.trim()
    // Names compare trimmed and lowercased, so "Day 1" and " day 1 " are the same session name.
    val taken = sessions.map(OperatorNameTrimmer).filter(NonEmptyFilter).map(LowercaseName)
    val duplicate = LowercaseName(cleaned) in taken
    FloatingCard {
        OutlinedTextField(
            value = nameState.value,
            onValueChange = NewSessionNameChangeAction(nameState),
            label = { Text("Session name") },
            singleLine = true,
            trailingIcon = {
                if (nameState.value.isNotEmpty()) {
                    // Clearing sets the field to an empty string, which also hides this icon,
                    // since it shows only while the field has text.
                    IconButton(onClick = NewSessionNameResetAction("", nameState)) {
                        Icon(imageVector = Icons.Filled.Close, contentDescription = "Clear name")
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
        )
        // The warning and the disabled Start button come from the same duplicate check, so they
        // always appear together.
        if (duplicate) Text("A session already has this name.", color = RecordingRed, fontSize = 13.sp)
        // Start needs a non-blank, unused name: "   " trims to empty and keeps the button
        // disabled. The trimmed text, not the raw field, is what reaches onCreate.
        PrimaryPillButton("Start session", onClick = CreateSessionAction(onCreate, cleaned), enabled = cleaned.isNotEmpty() && !duplicate)
    }
}

/**
 * One row per hat on the operate step. A tap goes to HatPrimaryAction with the stop, start and
 * open callbacks. A long press always calls onStart with the address, and the operate step binds
 * onStart to onLongPress. The chevron always calls onOpen.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun HatTile(
    index: Int,
    hat: FleetHatSummary,
    personName: String,
    onStop: (String) -> Unit,
    onStart: (String) -> Unit,
    onOpen: (String) -> Unit,
) {
    // operatorHatUiState supplies the badge number and the storage label used below.
    val state = operatorHatUiState(index, hat)
    val recording = hat.condition == FleetHatCondition.RECORDING
    Row(
        Modifier
            .fillMaxWidth()
            .border(BorderStroke(1.dp, Border))
            .background(Panel)
            .combinedClickable(
                onClick = HatPrimaryAction(hat, onStop, onStart, onOpen),
                onLongClick = { onStart(hat.address) },
            )
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The badge colour follows a priority: red while recording, accent when the hat can start,
        // otherwise the stronger panel shade.
        Box(
            Modifier.size(34.dp).background(if (recording) RecordingRed else if (hat.canStart) Accent else PanelStrong),
            contentAlignment = Alignment.Center,
        ) {
            // Locale.US keeps ASCII digits whatever the device locale. %02d pads to two digits, so
            // 3 shows as "03" and 123 stays "123".
            Text(String.format(Locale.US, "%02d", state.number), color = Ink, fontWeight = FontWeight.Bold)
        }
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(personName, color = Ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Text(operatorSurfaceStatus(state), color = if (recording) RecordingRed else Muted, fontSize = 13.sp)
            Text("${hat.name} · ${state.storageLabel}", color = Muted, fontSize = 12.sp)
            // The failure line appears only when the hat carries an actionFailure message.
            hat.actionFailure?.let { Text(it, color = RecordingRed, fontSize = 12.sp) }
        }
        IconButton(onClick = OpenHatAction(onOpen, hat)) {
            Icon(Icons.Filled.ChevronRight, contentDescription = "Open ${hat.name}", tint = Ink)
        }
    }
}

/**
 * Edits the partner code and saves it through onConfigure, whose Boolean result sets the rejected
 * flag behind the error state and hint. Both values are rememberSaveable, so partnerRouting.code
 * seeds the field only the first time. Later changes to the routing code do not refill it.
 */
@Composable
private fun PartnerCodeCard(partnerRouting: PartnerRoutingSnapshot, onConfigure: (String) -> Boolean) {
    val code = rememberSaveable { mutableStateOf(partnerRouting.code.orEmpty()) }
    val rejected = rememberSaveable { mutableStateOf(false) }
    FloatingCard {
        OutlinedTextField(
            value = code.value,
            onValueChange = PartnerCodeInputAction(code, rejected),
            label = { Text("Partner code") },
            isError = rejected.value,
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        if (rejected.value) Text("This code was not accepted. Use 6 to 32 letters and digits.", color = RecordingRed, fontSize = 13.sp)
        // The per-hat count line appears only once a code exists, showing configured hats against
        // all hats in the routing snapshot.
        if (partnerRouting.code != null) {
            Text("${partnerRouting.configuredCount} of ${partnerRouting.hats.size} hats set to ${partnerRouting.code}", color = Muted, fontSize = 13.sp)
        }
        // code.value is read during composition and every keystroke recomposes, so the captured
        // value matches the field at the time of the tap.
        TextButton(onClick = PartnerCodeSubmitAction(onConfigure, code.value, rejected)) {
            Text("Save partner code", color = Ink, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Picks the maintenance pill's text, and the first matching case wins. Emptying checks
 * CONNECT_WIFI, then RESUME, otherwise "Empty hats". Updating checks CONNECT_WIFI, INSTALL with a
 * count, DONE, NONE, otherwise "Check for updates". For example, INSTALL with 1 available gives
 * "Install 1 update" and with 3 gives "Install 3 updates".
 */
private fun maintenanceButtonLabel(
    emptying: Boolean,
    uploadAction: EmptyHatsAction,
    updateAction: UpdateHatsAction,
    availableUpdates: Int,
): String = when {
    // The if expression is itself the condition. So when emptying, only the upload action is
    // tested for Wi-Fi setup, and when updating, only the update action.
    if (emptying) uploadAction == EmptyHatsAction.CONNECT_WIFI else updateAction == UpdateHatsAction.CONNECT_WIFI -> "Set up Wi-Fi"
    emptying && uploadAction == EmptyHatsAction.RESUME -> "Resume upload"
    emptying -> "Empty hats"
    updateAction == UpdateHatsAction.INSTALL -> if (availableUpdates == 1) "Install 1 update" else "Install $availableUpdates updates"
    updateAction == UpdateHatsAction.DONE -> "Done"
    updateAction == UpdateHatsAction.NONE -> "Working…"
    else -> "Check for updates"
}

/**
 * The selected hat's own receiver screens: its dashboard while it is ready, the connection
 * screens while it is not.
 */
@Composable
internal fun ArtifactHatDetail(
    receiver: FleetHatSummary,
    personName: String,
    sessionName: String,
    controller: ReceiverController?,
    onExportDiagnostics: () -> Unit,
    onClose: () -> Unit,
    onRemove: () -> Unit,
) {
    // usePlatformDefaultWidth = false lets the dialog's surface fill the screen instead of taking
    // a default dialog width.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize(), color = Background) {
            Column(Modifier.fillMaxSize()) {
                PlainTopBar(personName, "$sessionName · ${receiver.name}", trailing = {
                    IconButton(onClick = onClose, content = HatDetailCloseIcon.content)
                })
                Box(Modifier.weight(1f)) {
                    // With no controller only a notice shows. The remove and close row below stays
                    // available either way.
                    if (controller == null) {
                        NoticeCard("This hat is not connected.", Modifier.padding(18.dp))
                    } else {
                        HatReceiverScreens(controller, receiver, onExportDiagnostics, onRemove)
                    }
                }
                Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    TextButton(onClick = onRemove, content = RemoveFromSessionButtonLabel.content)
                    Spacer(Modifier.weight(1f))
                    TextButton(onClick = onClose, content = CloseButtonLabel.content)
                }
            }
        }
    }
}

/**
 * Chooses one of three screens from the controller's connection state, collected as Compose state
 * so every change recomposes. READY shows the dashboard. Any state for which
 * isConnectionJourneyInProgress is true shows progress with a pause-reconnect action. Everything
 * else shows the disconnected screen with retry and remove, flagged when Bluetooth is off. The
 * controller's device name wins over the summary's name whenever it is non-null.
 */
@Composable
private fun HatReceiverScreens(
    controller: ReceiverController,
    receiver: FleetHatSummary,
    onExportDiagnostics: () -> Unit,
    onRemove: () -> Unit,
) {
    val state by controller.connectionState.collectAsState()
    val name by controller.deviceName.collectAsState()
    val message by controller.connectionMessage.collectAsState()
    // Live preview's direct route needs the optional nearby Wi-Fi permissions; once answered, the
    // preview tries again.
    val nearbyAccess = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        // The result map is ignored, so whatever the operator grants or denies, the preview is
        // retried once the permission prompt returns.
        controller.retryPreview()
    }
    when {
        // READY is checked first. The permissions requested come from
        // optionalDirectWifiPermissions for the running SDK level.
        state == BleConnectionState.READY -> PlainReceiverDashboard(
            controller = controller,
            onExportDiagnostics = onExportDiagnostics,
            onRequestNearbyAccess = {
                nearbyAccess.launch(optionalDirectWifiPermissions(Build.VERSION.SDK_INT).toTypedArray())
            },
        )
        isConnectionJourneyInProgress(state) -> ConnectionProgressScreen(
            name ?: receiver.name,
            state,
            message,
            controller::pauseReconnect,
            onExportDiagnostics,
        )
        else -> DisconnectedScreen(
            name ?: receiver.name,
            message,
            state == BleConnectionState.BLUETOOTH_OFF,
            controller::retryConnection,
            onRemove,
            onExportDiagnostics,
        )
    }
}

/**
 * Recording sessions to switch to, and a new session when nothing is running.
 */
@Composable
internal fun ArtifactSessionChooser(
    sessions: List<OperatorWorkSession>,
    active: OperatorWorkSession?,
    canStartNew: Boolean,
    onNew: () -> Unit,
    onSelect: (OperatorWorkSession) -> Unit,
    onDismiss: () -> Unit,
) {
    // New session is the confirm button and stays disabled unless canStartNew is true. The close
    // icon and an outside tap both dismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onNew, enabled = canStartNew) { Text("New session", color = Ink, fontWeight = FontWeight.Bold) }
        },
        dismissButton = {
            IconButton(onClick = onDismiss, content = SessionChooserCloseIcon.content)
        },
        title = { Text("Sessions", color = Ink, fontWeight = FontWeight.Black) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // An empty list shows one line of text. Otherwise a row reads "Current session"
                // when its id matches the active session's id, and shows its creation time through
                // formatUtcTimestamp when it does not.
                if (sessions.isEmpty()) Text("No earlier sessions.", color = Muted)
                sessions.forEach { session ->
                    PlainLinkRow(
                        session.name,
                        if (session.id == active?.id) "Current session" else formatUtcTimestamp(session.createdAtEpochMs),
                        SessionSelectAction(onSelect, session),
                    )
                }
            }
        },
        containerColor = Panel,
    )
}

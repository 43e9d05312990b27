/*
 * Derives operator-facing fleet state for receiver hats from BLE connection state, receiver status
 * and capture command state. fleetHatSummary reduces those inputs to one FleetHatSummary with a
 * condition, a failure message and an online flag. The progress, target and message helpers read
 * only those summaries. Receivers are matched across scans, saved records and the session by keys
 * from ReceiverIdentity.stableKey. No state is held apart from the fixed set of unreachable
 * connection states.
 */
package com.garvano.stereorx.fleet

import com.garvano.stereorx.ble.BleConnectionState
import com.garvano.stereorx.ble.ReceiverDevice
import com.garvano.stereorx.ble.ReceiverIdentity
import com.garvano.stereorx.protocol.CaptureCommandState
import com.garvano.stereorx.protocol.ReceiverProblemArea
import com.garvano.stereorx.protocol.ReceiverStatus
import com.garvano.stereorx.protocol.receiverProblem

/**
 * These states drive both the fallback "couldn't reach" message and the UNREACHABLE condition in
 * fleetHatSummary.
 */
private val unreachableStates = setOf(BleConnectionState.FAILED, BleConnectionState.DISCONNECTED, BleConnectionState.BLUETOOTH_OFF)

/**
 * Admission counts as in progress while any address is still queued, whatever the admission state
 * is.
 */
internal fun isAdmissionInProgress(admission: ReceiverAdmissionState, queuedAddresses: Set<String>): Boolean =
    admission is ReceiverAdmissionState.Connecting || admission is ReceiverAdmissionState.Verifying || queuedAddresses.isNotEmpty()

/**
 * A READY link is not enough on its own; at least one status must also have been received.
 */
internal fun isAdmissionVerified(connection: BleConnectionState, status: ReceiverStatus?): Boolean =
    connection == BleConnectionState.READY && status != null

/**
 * isOnline is checked first, so a hat that is both online and nearby reads as Online.
 */
internal fun rememberedHatPresenceLabel(hat: FleetHatSummary): String = when {
    hat.isOnline -> "Previously saved · Online"
    hat.isNearby -> "Previously saved · Nearby"
    else -> "Previously saved · Offline or out of range"
}

internal fun discoverableRememberedHats(hats: Collection<FleetHatSummary>): List<FleetHatSummary> = hats.filter { it.isOnline || it.isNearby }

internal fun canSelectRememberedHat(hat: FleetHatSummary): Boolean = hat.isOnline && hat.status != null

internal fun activeRememberedReceivers(
    receivers: Collection<RememberedReceiver>,
    activeReceiverKeys: Set<String>,
): List<RememberedReceiver> = receivers.filter { it.stableKey in activeReceiverKeys }

internal fun hatsForSession(
    summaries: Collection<FleetHatSummary>,
    rememberedReceivers: Collection<RememberedReceiver>,
    receiverKeys: Set<String>,
): List<FleetHatSummary> {
    // Saved names are looked up by address so the key can include the saved name. An address with
    // no saved record passes a null saved name, and for duplicate addresses the last record wins.
    val rememberedByAddress = rememberedReceivers.associateBy { it.address }
    return summaries.filter { summary ->
        val remembered = rememberedByAddress[summary.address]
        ReceiverIdentity.stableKey(summary.name, remembered?.name, summary.address) in receiverKeys
    }
}

internal fun groupNearbyReceivers(
    devices: Collection<ReceiverDevice>,
    rememberedReceivers: Collection<RememberedReceiver>,
    activeReceiverKeys: Set<String>,
): NearbyReceiverGroups {
    val rememberedKeys = rememberedReceivers.mapTo(hashSetOf(), RememberedReceiver::stableKey)
    // Devices already active in the session are dropped before the split, so each remaining device
    // lands in exactly one group. The scanned name fills both name slots of the key.
    val availableDevices = devices.filter {
        ReceiverIdentity.stableKey(it.name, it.name, it.address) !in activeReceiverKeys
    }
    return NearbyReceiverGroups(
        remembered = availableDevices.filter { ReceiverIdentity.stableKey(it.name, it.name, it.address) in rememberedKeys },
        new = availableDevices.filter { ReceiverIdentity.stableKey(it.name, it.name, it.address) !in rememberedKeys },
    )
}

internal fun fleetHatSummary(
    address: String,
    name: String?,
    connection: BleConnectionState,
    status: ReceiverStatus?,
    command: CaptureCommandState,
    connectionMessage: String? = null,
    lastHeardElapsedRealtimeMs: Long? = null,
): FleetHatSummary {
    // Only a Failed command carries a message; any other command state gives null.
    val commandFailure = (command as? CaptureCommandState.Failed)?.message
    // Motion problems are ignored while the camera is present and reports no error.
    val problem = status?.let(::receiverProblem)?.takeUnless {
        status.cameraPresent == true && status.error.isNullOrBlank() && it.area == ReceiverProblemArea.MOTION
    }
    val startupFailureMessage = problem?.message
    // Priority runs from command failure, to the unreachable message, to the startup problem. A
    // FAILED connection with a problem in its status therefore shows the reach message.
    val failureMessage = commandFailure
        ?: (
            if (connection in unreachableStates) {
                // Connection messages that mention GATT, bonding or the Bluetooth cache are
                // replaced by the generic text.
                connectionMessage?.takeIf { it.isOperatorSafe() }
                    ?: "Couldn’t reach this hat. It may be off or out of range."
            } else {
                null
            }
            )
        ?: startupFailureMessage
    // The first matching branch wins. A recording hat whose error is "ssd_disconnected" shows
    // RECORDING, and a command in flight overrides any connection state.
    val condition = when {
        command is CaptureCommandState.Starting -> FleetHatCondition.STARTING
        command is CaptureCommandState.Stopping -> FleetHatCondition.STOPPING
        connection in unreachableStates -> FleetHatCondition.UNREACHABLE
        connection != BleConnectionState.READY -> FleetHatCondition.CONNECTING
        status?.recording == true -> FleetHatCondition.RECORDING
        status?.error == "ssd_disconnected" -> FleetHatCondition.SSD_DISCONNECTED
        status?.error == "ssd_unavailable" -> FleetHatCondition.SSD_UNAVAILABLE
        status?.error == "ssd_not_connected" -> FleetHatCondition.SSD_NOT_CONNECTED
        status?.ssdConnected == false -> FleetHatCondition.SSD_NOT_CONNECTED
        // ssdReady false alone also means CHECKING_SSD, even when ssdConnected is null.
        status?.ssdConnected == true && status.ssdReady != true -> FleetHatCondition.CHECKING_SSD
        status?.ssdReady == false -> FleetHatCondition.CHECKING_SSD
        // NEEDS_ATTENTION is reached only when a failure message exists and no earlier branch
        // matched. Without a failure, READY also needs the camera present and
        // allowsRecordingStart.
        failureMessage == null -> if (status?.cameraPresent == true && status.allowsRecordingStart) FleetHatCondition.READY else FleetHatCondition.CONNECTING
        else -> FleetHatCondition.NEEDS_ATTENTION
    }
    return FleetHatSummary(
        address = address,
        name = name?.takeIf(String::isNotBlank) ?: "Receiver",
        condition = condition,
        status = status,
        problem = failureMessage,
        actionFailure = commandFailure,
        lastHeardElapsedRealtimeMs = lastHeardElapsedRealtimeMs,
        isOnline = connection == BleConnectionState.READY,
    )
}

internal fun lastHeardLabel(nowElapsedRealtimeMs: Long, lastHeardElapsedRealtimeMs: Long?, isOnline: Boolean): String {
    if (!isOnline) return "out of range"
    if (lastHeardElapsedRealtimeMs == null) return "waiting for status"
    // Negative gaps are clamped to zero and division truncates. For example, 125,000 ms gives 125
    // s, shown as "2m ago", and 7,300 s shows as "2h ago".
    val seconds = (nowElapsedRealtimeMs - lastHeardElapsedRealtimeMs).coerceAtLeast(0L) / 1_000L
    return when {
        seconds < 60L -> "${seconds}s ago"
        seconds < 3_600L -> "${seconds / 60}m ago"
        else -> "${seconds / 3_600}h ago"
    }
}

/**
 * Targets missing from hats fall into the remainder. For example, 3 targets with 1 recording, 1
 * unreachable and 1 not found give 3, 1, 1, 1. The clamp keeps the remainder from going negative.
 */
internal fun fleetStartProgress(targets: Set<String>, hats: List<FleetHatSummary>): FleetActionProgress {
    val selected = hats.filter { it.address in targets }
    val completed = selected.count { it.status?.recording == true }
    val failed = selected.count { it.status?.recording != true && (it.actionFailure != null || it.condition == FleetHatCondition.UNREACHABLE) }
    return FleetActionProgress(targets.size, completed, (targets.size - completed - failed).coerceAtLeast(0), failed)
}

internal fun fleetStopProgress(targets: Set<String>, hats: List<FleetHatSummary>): FleetActionProgress {
    val selected = hats.filter { it.address in targets }
    // A stop is complete only when status reports not recording and the hat is neither STOPPING
    // nor stopPending. A failure counts only while the status does not confirm the stop.
    val completed = selected.count { it.status?.recording == false && it.condition != FleetHatCondition.STOPPING && !it.stopPending }
    val failed = selected.count {
        it.status?.recording != false && (it.actionFailure != null || it.condition == FleetHatCondition.UNREACHABLE || it.condition == FleetHatCondition.STOP_PENDING)
    }
    return FleetActionProgress(targets.size, completed, (targets.size - completed - failed).coerceAtLeast(0), failed)
}

/**
 * The linked set keeps the input order and collapses duplicate addresses.
 */
internal fun fleetStopTargets(hats: Collection<FleetHatSummary>): Set<String> = hats
    .asSequence()
    .filter { it.status?.recording == true }
    .map(FleetHatSummary::address)
    .toCollection(linkedSetOf())

/**
 * Only offline hats that have no start, stop or pending stop under way are retried.
 */
internal fun fleetConnectionRecoveryTargets(hats: Collection<FleetHatSummary>): Set<String> = hats
    .asSequence()
    .filterNot(FleetHatSummary::isOnline)
    .filterNot(FleetHatSummary::stopPending)
    .filterNot { it.condition in setOf(FleetHatCondition.STARTING, FleetHatCondition.STOPPING, FleetHatCondition.STOP_PENDING) }
    .map(FleetHatSummary::address)
    .toCollection(linkedSetOf())

/**
 * A pending stop is confirmed once status reports not recording, except while the hat is
 * connecting or starting.
 */
internal fun shouldConfirmPendingStop(hat: FleetHatSummary): Boolean =
    hat.status?.recording == false && hat.condition !in setOf(FleetHatCondition.CONNECTING, FleetHatCondition.STARTING)

/**
 * List order sets priority. The message for the first condition held by any hat is returned, or
 * null if no hat has one.
 */
internal fun storageAttentionMessage(hats: Collection<FleetHatSummary>): String? = listOf(
    FleetHatCondition.SSD_DISCONNECTED to "SSD disconnected. Recording stopped.",
    FleetHatCondition.SSD_UNAVAILABLE to "This SSD cannot be used. Check its format or free space.",
    FleetHatCondition.SSD_NOT_CONNECTED to "Connect an SSD to start recording.",
    FleetHatCondition.CHECKING_SSD to "SSD connected. Checking it now…",
).firstNotNullOfOrNull { (condition, message) -> message.takeIf { hats.any { hat -> hat.condition == condition } } }

internal fun String.isOperatorSafe(): Boolean {
    // The check is a case-insensitive substring match, so any message containing these words
    // fails.
    val lower = lowercase()
    return "gatt" !in lower && "bond" !in lower && "bluetooth cache" !in lower
}

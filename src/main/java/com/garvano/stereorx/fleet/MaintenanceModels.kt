/*
 * Derives the next suggested action for updating hats and for emptying them from a fleet-wide
 * maintenance snapshot, plus a presence label for hats that are not online.
 */
package com.garvano.stereorx.fleet

import com.garvano.stereorx.protocol.UploadState

/**
 * Branches are checked in order, so completion beats everything, and a running check or install
 * suppresses the Wi-Fi prompt. A null Wi-Fi connection on an online hat counts as disconnected.
 */
internal fun updateHatsAction(snapshot: MaintenanceSnapshot): UpdateHatsAction = when {
    snapshot.complete -> UpdateHatsAction.DONE
    snapshot.onlineCount == 0 ||
        snapshot.updateCheckInProgress ||
        snapshot.updateInstallInProgress -> UpdateHatsAction.NONE
    snapshot.hats.any { it.online && it.wifi.connection?.connected != true } -> UpdateHatsAction.CONNECT_WIFI
    snapshot.availableUpdateCount > 0 -> UpdateHatsAction.INSTALL
    else -> UpdateHatsAction.CHECK
}

internal fun emptyHatsAction(snapshot: MaintenanceSnapshot): EmptyHatsAction {
    val online = snapshot.hats.filter { it.online }
    if (online.isEmpty() || snapshot.complete) return EmptyHatsAction.NONE
    val states = online.map { it.upload.state }
    return when {
        // Only online hats count. An uploading or pausing hat anywhere gives PAUSE first, then any
        // hat waiting for network gives CONNECT_WIFI.
        states.any { it?.uploadState == UploadState.UPLOADING || it?.uploadState == UploadState.PAUSING } ->
            EmptyHatsAction.PAUSE
        states.any { it?.uploadState == UploadState.WAITING_NETWORK } -> EmptyHatsAction.CONNECT_WIFI
        states.any { it?.uploadState == UploadState.PAUSED_USER } -> {
            // Resume and start both need every online hat to report internet, and a hat with no
            // upload state fails this check.
            if (states.all { it?.internet == true }) EmptyHatsAction.RESUME else EmptyHatsAction.CONNECT_WIFI
        }
        else -> {
            if (states.all { it?.internet == true }) EmptyHatsAction.START else EmptyHatsAction.CONNECT_WIFI
        }
    }
}

internal fun maintenancePresenceLabel(hat: MaintenanceHatSnapshot): String? = when {
    hat.online -> null
    hat.condition == FleetHatCondition.CONNECTING -> "Connecting…"
    else -> "Offline or out of range"
}

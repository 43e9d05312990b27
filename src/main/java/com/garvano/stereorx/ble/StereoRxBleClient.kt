package com.garvano.stereorx.ble

import com.garvano.stereorx.protocol.ReceiverStatus

const val HEARTBEAT_STALL_TOLERANCE_MS = 10_000L

/**
 * Exact labels match alone; notify- and write- match any suffix.
 */
internal fun shouldPersistGattLifecycle(label: String) =
    label == "request-mtu" ||
        label == "initial-status-read" ||
        label == "readiness-status-read" ||
        label == "foreground-status-read" ||
        label.startsWith("notify-") ||
        label.startsWith("write-")

/**
 * True only for a ready status from the expected epoch with a non-negative sequence; a null or
 * blank expected epoch always fails.
 */
internal fun isForegroundStatusValid(
    expectedEpoch: String?,
    status: ReceiverStatus,
): Boolean =
    status.permitsApplicationReady &&
        !expectedEpoch.isNullOrBlank() &&
        status.receiverEpoch == expectedEpoch &&
        status.statusSequence != null &&
        status.statusSequence >= 0L

internal fun isConnectionJourneyInProgress(state: BleConnectionState): Boolean =
    state in setOf(
        BleConnectionState.CONNECTING,
        BleConnectionState.DISCOVERING,
        BleConnectionState.SECURING,
    )

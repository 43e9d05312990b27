/*
 * Confirms a receiver is live before declaring the link ready. After an initial status read it
 * asks for notifications, then waits for two notifications with rising sequence numbers under the
 * same epoch. Calls must come in the order initialStatusConfirmed, notificationStateChanged, then
 * receiveStatusNotification. An epoch change, or notifications turning off, fails the gate until
 * reset.
 */
package com.garvano.stereorx.ble

internal class ReceiverReadinessGate {
    private enum class Phase {
        IDLE,
        AWAITING_NOTIFICATION_ACTIVATION,
        AWAITING_HEARTBEATS,
        READY,
        FAILED,
    }

    private var phase = Phase.IDLE
    private var receiverEpoch: String? = null
    private var lastSequence: Long? = null
    private var advancingNotifications = 0

    val isReady: Boolean
        get() = phase == Phase.READY

    fun initialStatusConfirmed(
        receiverEpoch: String?,
        sequence: Long?,
    ): ReceiverReadinessAction {
        // Only IDLE is accepted, so a second call without reset fails. A blank epoch or a missing
        // or negative sequence fails too.
        if (
            phase != Phase.IDLE ||
            receiverEpoch.isNullOrBlank() ||
            sequence == null ||
            sequence < 0
        ) {
            phase = Phase.FAILED
            return ReceiverReadinessAction.FAILED
        }
        this.receiverEpoch = receiverEpoch
        lastSequence = sequence
        advancingNotifications = 0
        phase = Phase.AWAITING_NOTIFICATION_ACTIVATION
        return ReceiverReadinessAction.ENABLE_STATUS_NOTIFICATIONS
    }

    fun notificationStateChanged(active: Boolean): ReceiverReadinessAction = when (phase) {
        Phase.AWAITING_NOTIFICATION_ACTIVATION -> {
            if (!active) {
                phase = Phase.FAILED
                ReceiverReadinessAction.FAILED
            } else {
                phase = Phase.AWAITING_HEARTBEATS
                ReceiverReadinessAction.AWAIT_HEARTBEATS
            }
        }
        Phase.AWAITING_HEARTBEATS,
        Phase.READY,
        -> {
            // Notifications going inactive after activation fails even a ready gate.
            if (active) {
                ReceiverReadinessAction.NONE
            } else {
                phase = Phase.FAILED
                ReceiverReadinessAction.FAILED
            }
        }
        // FAILED stays until reset.
        Phase.FAILED -> ReceiverReadinessAction.FAILED
        // Before the initial status, notification changes are ignored.
        Phase.IDLE -> ReceiverReadinessAction.NONE
    }

    fun receiveStatusNotification(
        receiverEpoch: String?,
        sequence: Long?,
    ): ReceiverReadinessAction {
        if (phase != Phase.AWAITING_HEARTBEATS && phase != Phase.READY) {
            return ReceiverReadinessAction.NONE
        }
        // A null epoch also fails here, since the stored one is non-blank.
        if (receiverEpoch != this.receiverEpoch) {
            phase = Phase.FAILED
            return ReceiverReadinessAction.FAILED
        }
        val previousSequence = lastSequence
        // Stale, repeated or missing sequences are ignored without failing. For example, after 5,
        // a notification with 5 or 3 gives NONE.
        if (sequence == null || previousSequence == null || sequence <= previousSequence) {
            return ReceiverReadinessAction.NONE
        }
        lastSequence = sequence
        // Once ready, each advancing notification is a heartbeat and the count no longer matters.
        if (phase == Phase.READY) return ReceiverReadinessAction.HEARTBEAT

        advancingNotifications += 1
        // Example: initial sequence 10, then 11 gives HEARTBEAT and 12 gives READY.
        return if (advancingNotifications >= 2) {
            phase = Phase.READY
            ReceiverReadinessAction.READY
        } else {
            ReceiverReadinessAction.HEARTBEAT
        }
    }

    fun reset() {
        phase = Phase.IDLE
        receiverEpoch = null
        lastSequence = null
        advancingNotifications = 0
    }
}

/*
 * Tracks whether the app is in the foreground and hands out generation tokens, so that heartbeat
 * checks scheduled before a foreground change can be rejected later. setForeground reports whether
 * to suspend or revalidate. A token stays valid only while the app stays in the foreground with no
 * change in between.
 */
package com.garvano.stereorx.ble

class HeartbeatWatchdogLifecycle {
    @Volatile
    private var generation = 0L

    @Volatile
    var isForeground = false
        private set

    fun setForeground(
        foreground: Boolean,
        connectionState: BleConnectionState,
    ): HeartbeatLifecycleAction {
        // Repeating the current value changes nothing, so the generation moves only on a real
        // transition.
        if (foreground == isForeground) return HeartbeatLifecycleAction.NONE
        generation += 1
        isForeground = foreground
        return when {
            !foreground -> HeartbeatLifecycleAction.SUSPEND
            // Returning to the foreground while READY asks for revalidation; in any other state
            // nothing is asked.
            connectionState == BleConnectionState.READY -> HeartbeatLifecycleAction.REVALIDATE
            else -> HeartbeatLifecycleAction.NONE
        }
    }

    fun shouldArm(connectionState: BleConnectionState): Boolean =
        isForeground && connectionState in setOf(
            BleConnectionState.SECURING,
            BleConnectionState.READY,
        )

    /**
     * Null while in the background, so no token can be taken then.
     */
    fun foregroundGenerationToken(): Long? =
        generation.takeIf { isForeground }

    /**
     * A token taken before going to the background and back is rejected: the generation moved
     * twice.
     */
    fun permitsForegroundGeneration(token: Long): Boolean =
        isForeground && generation == token
}

/*
 * Escalates repeated invalid-handle errors: the first asks for service rediscovery, the second for
 * a reconnect, and later ones stop. While a rediscovery or reconnect is pending, reports are
 * ignored until discoveryCompleted is called. Readiness or reset clears both the count and the
 * pending flag.
 */
package com.garvano.stereorx.ble

internal class GattCacheRecovery {
    private var invalidHandleCount = 0
    private var discoveryInFlight = false

    fun invalidHandleDetected(): GattCacheRecoveryAction {
        // Errors arriving while an attempt is pending don't count toward escalation.
        if (discoveryInFlight) return GattCacheRecoveryAction.IGNORE
        invalidHandleCount += 1
        return when (invalidHandleCount) {
            1 -> {
                discoveryInFlight = true
                GattCacheRecoveryAction.REDISCOVER_SERVICES
            }
            2 -> {
                discoveryInFlight = true
                GattCacheRecoveryAction.RECONNECT
            }
            else -> GattCacheRecoveryAction.STOP
        }
    }

    fun discoveryCompleted() {
        discoveryInFlight = false
    }

    fun applicationBecameReady() {
        invalidHandleCount = 0
        discoveryInFlight = false
    }

    fun reset() {
        invalidHandleCount = 0
        discoveryInFlight = false
    }
}

/*
 * Schedules at most one outstanding connection handshake among a set of candidate receiver
 * addresses. Callers feed in candidate sets, advertisement timestamps, clock ticks and
 * connection-state changes. Each entry point updates shared records of last sighting, healthy
 * addresses and retry backoff, and most then call next(), which returns an address to start
 * connecting to, or null. A returned address stays in flight until a READY or terminal state
 * arrives, it leaves the candidates, or retryNow releases it. Callers must therefore report the
 * outcome before another handshake is offered, and no address is returned while inactive.
 */
package com.garvano.stereorx.fleet

import com.garvano.stereorx.ble.BleConnectionState

/**
 * While active, picks one recently advertising candidate receiver at a time for a connection
 * handshake. Failed handshakes enter exponential backoff.
 */
class VisibleReconnectCoordinator(
    private val visibilityWindowMs: Long = 15_000L,
    private val baseRetryCooldownMs: Long = 15_000L,
    private val maxRetryCooldownMs: Long = 120_000L
) {
    private var active = false
    /**
     * Address of the handshake currently offered to the caller; while it is non-null, next()
     * offers nothing else.
     */
    private var inFlight: String? = null
    private var candidates: Set<String> = emptySet()
    /**
     * Latest advertisement time per candidate; it only moves forward and is dropped once older
     * than the visibility window.
     */
    private val lastSeenAt = linkedMapOf<String, Long>()
    private val healthy = linkedSetOf<String>()
    /**
     * Failure count and earliest retry time per address, cleared by READY, controllerAvailable or
     * retryNow.
     */
    private val retry = linkedMapOf<String, RetryState>()

    fun setActive(value: Boolean, nowMs: Long): String? {
        active = value
        // Deactivating forgets all sightings, so after reactivation a receiver must advertise
        // again before it can be picked.
        if (!value) {
            lastSeenAt.clear()
            return null
        }
        return next(nowMs)
    }

    fun updateCandidates(addresses: Set<String>) {
        candidates = addresses
        // Prunes every per-address record for addresses no longer present; no new handshake is
        // offered here.
        lastSeenAt.keys.retainAll(addresses)
        healthy.retainAll(addresses)
        retry.keys.retainAll(addresses)
        if (inFlight !in addresses) inFlight = null
    }

    fun observeAdvertisements(advertisements: Map<String, Long>, nowMs: Long): String? {
        // Non-candidates and timestamps later than nowMs are skipped, and older or equal
        // timestamps never overwrite a newer sighting.
        advertisements.forEach { (address, observedAtMs) ->
            if (address !in candidates || observedAtMs > nowMs) return@forEach
            val previous = lastSeenAt[address]
            if (previous == null || observedAtMs > previous) lastSeenAt[address] = observedAtMs
        }
        expireAdvertisements(nowMs)
        return next(nowMs)
    }

    fun tick(nowMs: Long): String? {
        expireAdvertisements(nowMs)
        return next(nowMs)
    }

    fun retryNow(addresses: Set<String>, nowMs: Long): String? {
        // Makes these addresses eligible at once by clearing backoff and healthy status, and drops
        // a matching in-flight handshake.
        retry.keys.removeAll(addresses)
        healthy.removeAll(addresses)
        if (inFlight in addresses) inFlight = null
        return next(nowMs)
    }

    fun controllerAvailable(address: String, nowMs: Long): String? {
        // A controller report clears backoff even when no handshake is claimed.
        retry.remove(address)
        if (!active || !isRecentlyVisible(address, nowMs)) return null
        // Repeated reports for the current handshake return the same address again rather than
        // null.
        if (inFlight == address) return address
        if (inFlight != null || address in healthy) return null
        inFlight = address
        return address
    }

    fun connectionChanged(address: String, state: BleConnectionState, nowMs: Long): String? {
        when (state) {
            BleConnectionState.READY -> {
                healthy += address
                retry.remove(address)
                if (inFlight == address) inFlight = null
            }
            BleConnectionState.IDLE,
            BleConnectionState.DISCONNECTED,
            BleConnectionState.FAILED,
            BleConnectionState.BLUETOOTH_OFF -> {
                val wasInFlight = inFlight == address
                val wasHealthy = healthy.remove(address)
                if (wasInFlight) inFlight = null
                // Only a lost handshake or a lost healthy link counts as a failure; a disconnect
                // for an address that was neither adds no backoff.
                if (wasInFlight || wasHealthy) recordFailure(address, nowMs)
            }
            else -> Unit
        }
        return next(nowMs)
    }

    internal fun isHealthy(address: String): Boolean = address in healthy
    internal fun activeHandshake(): String? = inFlight

    private fun next(nowMs: Long): String? {
        if (!active || inFlight != null) return null
        // Sorting makes the choice deterministic: the lexicographically smallest eligible address
        // wins, so AA is picked before BB.
        val address = candidates.asSequence()
            .filterNot { it in healthy }
            .filter { isRecentlyVisible(it, nowMs) }
            .filter { retry[it]?.let { retryWindow -> nowMs >= retryWindow.nextEligibleAtMs } ?: true }
            .sorted()
            .firstOrNull() ?: return null
        inFlight = address
        return address
    }

    private fun isRecentlyVisible(address: String, nowMs: Long): Boolean {
        val seenAt = lastSeenAt[address] ?: return false
        val age = nowMs - seenAt
        // A negative age, meaning a sighting after nowMs, or an age past the window is not
        // visible; an age exactly equal to the window still counts.
        return age in 0..visibilityWindowMs
    }

    private fun expireAdvertisements(nowMs: Long) {
        // Uses the same boundary as isRecentlyVisible, so an age of exactly visibilityWindowMs
        // survives.
        lastSeenAt.entries.removeAll { (_, seenAt) -> nowMs - seenAt > visibilityWindowMs }
    }

    private fun recordFailure(address: String, nowMs: Long) {
        val previousFailures = retry[address]?.failures ?: 0
        val failures = previousFailures + 1
        // Backoff doubles per previous failure, capped at 8x the base cooldown.
        val multiplier = 1L shl previousFailures.coerceAtMost(3)
        // With the default values, the first failure waits 15000 ms, then 30000, then 60000, and
        // the fourth and every later failure wait 120000.
        val cooldown = (baseRetryCooldownMs * multiplier).coerceAtMost(maxRetryCooldownMs)
        retry[address] = RetryState(failures, nowMs + cooldown)
    }

    private data class RetryState(val failures: Int, val nextEligibleAtMs: Long)
}

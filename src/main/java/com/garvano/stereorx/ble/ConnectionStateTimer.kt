/*
 * Measures how long the connection has stayed in one state, restarting the clock whenever a
 * different state is queried or reset.
 */
package com.garvano.stereorx.ble

internal class ConnectionStateTimer(
    initialState: BleConnectionState,
    initialStartedAtMs: Long,
) {
    private var trackedState = initialState
    private var stateStartedAtMs = initialStartedAtMs

    fun elapsedIn(state: BleConnectionState, nowMs: Long): Long {
        // Asking about a new state restarts the clock, so the first call for it returns 0.
        if (state != trackedState) reset(state, nowMs)
        // Clamped so that a clock going backwards never gives a negative duration.
        return (nowMs - stateStartedAtMs).coerceAtLeast(0L)
    }

    fun reset(state: BleConnectionState, nowMs: Long) {
        trackedState = state
        stateStartedAtMs = nowMs
    }
}

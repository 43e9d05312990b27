/*
 * Maps three inputs to one reconnect action: whether a receiver is remembered, the current
 * connection state, and how long connecting has lasted. It keeps no state, so each call must pass
 * fresh values.
 */
package com.garvano.stereorx.ble

object ReconnectPolicy {
    const val CONNECTING_STALL_MS = 22_000L

    fun decide(
        hasRememberedReceiver: Boolean,
        state: BleConnectionState,
        connectingForMs: Long,
    ): ReconnectAction =
        if (!hasRememberedReceiver) {
            when (state) {
                BleConnectionState.IDLE,
                BleConnectionState.DISCONNECTED,
                BleConnectionState.FAILED,
                -> ReconnectAction.SCAN

                else -> ReconnectAction.NONE
            }
        } else {
            when (state) {
                BleConnectionState.IDLE,
                BleConnectionState.DISCONNECTED,
                BleConnectionState.FAILED,
                BleConnectionState.SCANNING,
                -> ReconnectAction.CONNECT_REMEMBERED

                BleConnectionState.CONNECTING,
                BleConnectionState.DISCOVERING,
                ->
                    if (connectingForMs >= CONNECTING_STALL_MS) {
                        ReconnectAction.RESET_STALLED_CONNECTION
                    } else {
                        ReconnectAction.NONE
                    }

                BleConnectionState.SECURING,
                BleConnectionState.READY,
                BleConnectionState.BLUETOOTH_OFF,
                -> ReconnectAction.NONE
            }
        }
}

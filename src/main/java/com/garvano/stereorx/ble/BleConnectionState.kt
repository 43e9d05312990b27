/*
 * Enumerates the connection stages a receiver link can be in.
 */
package com.garvano.stereorx.ble

enum class BleConnectionState {
    IDLE,
    SCANNING,
    CONNECTING,
    DISCOVERING,
    SECURING,
    READY,
    DISCONNECTED,
    BLUETOOTH_OFF,
    FAILED,
}

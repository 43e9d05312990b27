/*
 * Steps the readiness gate asks its caller to take next.
 */
package com.garvano.stereorx.ble

internal enum class ReceiverReadinessAction {
    NONE,
    ENABLE_STATUS_NOTIFICATIONS,
    AWAIT_HEARTBEATS,
    HEARTBEAT,
    READY,
    FAILED,
}

/*
 * Ways to respond when the receiver connection needs re-establishing.
 */
package com.garvano.stereorx.ble

enum class ReconnectAction {
    NONE,
    CONNECT_REMEMBERED,
    RESET_STALLED_CONNECTION,
    SCAN,
}

/*
 * What the heartbeat watchdog should do after a foreground change.
 */
package com.garvano.stereorx.ble

enum class HeartbeatLifecycleAction {
    NONE,
    SUSPEND,
    REVALIDATE,
}

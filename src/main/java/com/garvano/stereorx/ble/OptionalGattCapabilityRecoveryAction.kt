/*
 * Result of checking for an advertised but missing optional characteristic.
 */
package com.garvano.stereorx.ble

internal enum class OptionalGattCapabilityRecoveryAction {
    NONE,
    REFRESH_AND_RECONNECT,
}

/*
 * Possible responses to an invalid GATT handle report.
 */
package com.garvano.stereorx.ble

internal enum class GattCacheRecoveryAction {
    REDISCOVER_SERVICES,
    RECONNECT,
    STOP,
    IGNORE,
}

/*
 * Separates heartbeats with no payload from records that carry an access unit.
 */
package com.garvano.stereorx.preview

sealed interface H265StreamRecord {
    data object Heartbeat : H265StreamRecord

    data class AccessUnit(val value: H265AccessUnit) : H265StreamRecord
}

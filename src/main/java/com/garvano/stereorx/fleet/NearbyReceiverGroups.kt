package com.garvano.stereorx.fleet

import com.garvano.stereorx.ble.ReceiverDevice

/**
 * Nearby receivers split into those already remembered and those that are new.
 */
data class NearbyReceiverGroups(
    val remembered: List<ReceiverDevice>,
    val new: List<ReceiverDevice>,
)

/*
 * Treats a scan result as a receiver if it lists the contract's service UUID, or if its advertised
 * or cached name is a receiver name.
 */
package com.garvano.stereorx.ble

import com.garvano.stereorx.protocol.GattContract
import java.util.UUID

internal object ReceiverAdvertisementMatcher {
    fun matches(
        localName: String?,
        cachedDeviceName: String?,
        serviceUuids: Collection<UUID>,
    ) = GattContract.service in serviceUuids ||
        ReceiverIdentity.isReceiverName(localName) ||
        ReceiverIdentity.isReceiverName(cachedDeviceName)
}

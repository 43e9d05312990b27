package com.garvano.stereorx.protocol

import java.util.UUID

/**
 * GATT service and characteristic UUIDs of the receiver:
 * `5c2e0001..0009-8f2d-4bd8-9d0e-2f5a3c1b7e10`.
 */
object GattContract {
    /**
     * shortId fills the last four hex digits of the first group; for example, "0007" gives
     * 5c2e0007-8f2d-4bd8-9d0e-2f5a3c1b7e10.
     */
    private fun uuid(shortId: String): UUID =
        UUID.fromString("5c2e$shortId-8f2d-4bd8-9d0e-2f5a3c1b7e10")

    val service: UUID = uuid("0001")
    val control: UUID = uuid("0002")
    val status: UUID = uuid("0003")
    val wifi: UUID = uuid("0004")
    val upload: UUID = uuid("0005")
    val ota: UUID = uuid("0006")
    val capture: UUID = uuid("0007")
    val pairing: UUID = uuid("0008")
    val preview: UUID = uuid("0009")

    /** Standard CCCD descriptor, 0x2902. Writing `01 00` opens a subscription. */
    val cccd: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    /** Characteristics the receiver must expose. */
    val requiredCharacteristics: Set<UUID> = setOf(status, wifi, upload, ota, capture)
}

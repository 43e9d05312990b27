/*
 * Bundles a receiver's status, last-heard time and Wi-Fi, upload and OTA snapshots into one
 * ReceiverTruth, with status and last-heard allowed to be null.
 */
package com.garvano.stereorx.fleet

import com.garvano.stereorx.protocol.OtaSnapshot
import com.garvano.stereorx.protocol.ReceiverStatus
import com.garvano.stereorx.protocol.UploadSnapshot
import com.garvano.stereorx.protocol.WifiSnapshot

internal class ReceiverTruthBuilder {
    suspend operator fun invoke(
        status: ReceiverStatus?,
        lastHeard: Long?,
        wifi: WifiSnapshot,
        upload: UploadSnapshot,
        ota: OtaSnapshot,
    ) = ReceiverTruth(status, lastHeard, wifi, upload, ota)
}

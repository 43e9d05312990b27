/*
 * Bundles what is known about one receiver: a nullable status and lastHeard value, plus Wi-Fi,
 * upload and OTA snapshots.
 */
package com.garvano.stereorx.fleet

import com.garvano.stereorx.protocol.OtaSnapshot
import com.garvano.stereorx.protocol.ReceiverStatus
import com.garvano.stereorx.protocol.UploadSnapshot
import com.garvano.stereorx.protocol.WifiSnapshot

internal data class ReceiverTruth(
    val status: ReceiverStatus?,
    val lastHeard: Long?,
    val wifi: WifiSnapshot,
    val upload: UploadSnapshot,
    val ota: OtaSnapshot,
)

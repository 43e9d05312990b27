/*
 * Builds the per-receiver triple of connection state, fleet hat summary and truth. The summary
 * uses the live name when given and otherwise the remembered receiver's name.
 */
package com.garvano.stereorx.fleet

import com.garvano.stereorx.ble.BleConnectionState
import com.garvano.stereorx.protocol.CaptureCommandState

internal class HatSummaryCombiner(private val displayReceiver: RememberedReceiver) {
    suspend operator fun invoke(
        state: BleConnectionState,
        truth: ReceiverTruth,
        captureState: CaptureCommandState,
        text: String?,
        name: String?,
    ) = Triple(
        state,
        fleetHatSummary(displayReceiver.address, name ?: displayReceiver.name, state, truth.status, captureState, text, truth.lastHeard),
        truth,
    )
}

/*
 * Folds each combined state, summary and truth for one remembered receiver into the fleet's
 * per-address maps, then republishes the hat, Wi-Fi, partner-routing and maintenance views.
 * Partner requests and visible reconnects are driven from the connection state.
 */
package com.garvano.stereorx.fleet

import android.os.SystemClock
import com.garvano.stereorx.ReceiverController
import com.garvano.stereorx.ble.BleConnectionState
import kotlinx.coroutines.flow.FlowCollector

internal class HatStateCollector(
    private val fleet: FleetController,
    private val receiver: RememberedReceiver,
    private val controller: ReceiverController,
) : FlowCollector<Triple<BleConnectionState, FleetHatSummary, ReceiverTruth>> {
    override suspend fun emit(value: Triple<BleConnectionState, FleetHatSummary, ReceiverTruth>) {
        val (state, summary, truth) = value
        val previous = fleet.summaries[receiver.address]
        // A change from recording to not recording with no action failure counts as a confirmed
        // capture, using the previous duration or 0. This check must run before the summary is
        // overwritten below.
        if (previous?.status?.recording == true && summary.status?.recording == false && summary.actionFailure == null) {
            fleet.recordConfirmedCapture(receiver.stableKey, previous.status?.durationSeconds ?: 0)
        }
        fleet.summaries[receiver.address] = summary
        fleet.wifiHats[receiver.address] = SessionWifiHat(receiver.address, summary.name, summary.isOnline, truth.wifi)
        fleet.partnerEvents[receiver.address] = truth.upload.partner
        // Upload and OTA keep the stored values when the new ones lack a state, and run flags
        // carry over.
        val existing = fleet.maintenanceHats[receiver.address]
        fleet.maintenanceHats[receiver.address] = MaintenanceHatSnapshot(
            address = receiver.address,
            name = summary.name,
            online = summary.isOnline,
            condition = summary.condition,
            wifi = truth.wifi,
            upload = truth.upload.takeIf { it.state != null } ?: existing?.upload ?: truth.upload,
            ota = truth.ota.takeIf { it.state != null } ?: existing?.ota ?: truth.ota,
            requiredUploadRun = existing?.requiredUploadRun,
            otaCheckedInRun = existing?.otaCheckedInRun == true,
        )
        // Partner requests are pursued only while ready; any other state drops this address's
        // pending request.
        if (state == BleConnectionState.READY) fleet.ensurePartnerRequested(receiver.address, controller, truth.upload)
        else fleet.partnerRequests.remove(receiver.address)
        fleet.connectNextVisible(
            fleet.visibleReconnects.connectionChanged(receiver.address, state, SystemClock.elapsedRealtime()),
        )
        fleet.reconcilePendingStop(receiver, summary, controller)
        fleet.publishHats()
        fleet.publishSessionWifi()
        fleet.publishPartnerRouting()
        fleet.publishMaintenance()
    }
}

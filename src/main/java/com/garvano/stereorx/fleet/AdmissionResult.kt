/*
 * Waits for a receiver's admission to settle by combining the controller's connection state,
 * status and message. While the link is securing or ready, the fleet's admission state is marked
 * as verifying this device.
 */
package com.garvano.stereorx.fleet

import com.garvano.stereorx.ReceiverController
import com.garvano.stereorx.ble.BleConnectionState
import com.garvano.stereorx.ble.ReceiverDevice
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onEach

internal class AdmissionResult(
    private val controller: ReceiverController,
    private val fleet: FleetController,
    private val device: ReceiverDevice,
) {
    /**
     * Suspends until the first triple that is either verified or in a fleet failure state, and
     * returns that triple along with its message.
     */
    suspend operator fun invoke() = combine(
        controller.connectionState,
        controller.status,
        controller.connectionMessage,
    ) { state, status, message -> Triple(state, status, message) }
        .onEach { (state, _, _) ->
            if (state == BleConnectionState.SECURING || state == BleConnectionState.READY) {
                fleet._admission.value = ReceiverAdmissionState.Verifying(device)
            }
        }.first { (state, status, _) ->
            isAdmissionVerified(state, status) || state in FleetController.ADMISSION_FAILURE_STATES
        }
}

package com.garvano.stereorx.ble

import com.garvano.stereorx.protocol.GattContract
import java.util.UUID

/**
 * For the status characteristic, forwards the notification state change to the
 * readiness gate; other characteristics are ignored.
 */
private class NotificationOperation(
        private val uuid: UUID,
        private val client: StereoRxBleClient,
    ) : (Boolean) -> Unit {
        override fun invoke(started: Boolean) {
            // Only status notifications drive readiness. started is passed through, so a failed
            // subscription also reaches the gate.
            if (uuid == GattContract.status) {
                client.performReadinessAction(
                    client.readinessGate.notificationStateChanged(started),
                )
            }
        }
    }

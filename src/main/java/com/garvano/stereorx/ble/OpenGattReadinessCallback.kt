package com.garvano.stereorx.ble

import android.bluetooth.BluetoothGatt

/** Starts the open-GATT readiness sequence, whether or not the operation started. */
private class OpenGattReadinessCallback(
        private val client: StereoRxBleClient,
        private val currentGatt: BluetoothGatt,
    ) : (Boolean) -> Unit {
        /**
         * Readiness begins even when started is false, always on the gatt captured at
         * construction.
         */
        override fun invoke(started: Boolean) {
            client.beginOpenGattReadiness(currentGatt)
        }
    }

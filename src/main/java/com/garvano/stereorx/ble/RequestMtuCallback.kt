package com.garvano.stereorx.ble

import android.bluetooth.BluetoothGatt

/** Requests the maximum ATT MTU (517). */
private object RequestMtuCallback : (BluetoothGatt) -> Boolean {
        /**
         * The result only says whether the request was sent; the granted MTU is reported later.
         */
        override fun invoke(gatt: BluetoothGatt): Boolean = gatt.requestMtu(517)
    }

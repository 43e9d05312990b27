/*
 * Decides from a GATT status and the device's bond state whether a stale local bond should be
 * dropped, and drops it through a reflective call. It also tells whether a device still has any
 * bond at all.
 */
package com.garvano.stereorx.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.util.Log

internal object BondRecovery {
    const val MIC_FAILURE_STATUS = 61
    const val INSUFFICIENT_AUTHENTICATION_STATUS = 5
    const val INSUFFICIENT_ENCRYPTION_STATUS = 15

    /**
     * True only for the three named statuses while the device is fully bonded. For example, the
     * insufficient-authentication status with BOND_BONDING gives false.
     */
    fun requiresLocalBondReset(status: Int, bondState: Int): Boolean {
        return status in setOf(
            MIC_FAILURE_STATUS,
            INSUFFICIENT_AUTHENTICATION_STATUS,
            INSUFFICIENT_ENCRYPTION_STATUS,
        ) && bondState == BluetoothDevice.BOND_BONDED
    }

    // removeBond is a hidden API, so it is reached through reflection.
    @SuppressLint("MissingPermission")
    fun removeLocalBond(device: BluetoothDevice): Boolean {
        // Any reflection or invocation failure is logged and gives false. A result other than true
        // also gives false.
        return runCatching {
            device.javaClass.getMethod("removeBond").invoke(device) == true
        }.onFailure { cause ->
            Log.w("StereoRxBondRecovery", "could not remove stale local bond", cause)
        }.getOrDefault(false)
    }

    /**
     * True for bonding as well as bonded devices, that is, any state other than BOND_NONE.
     */
    fun requiresOpenGattMigration(bondState: Int): Boolean =
        bondState != BluetoothDevice.BOND_NONE
}

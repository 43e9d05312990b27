/*
 * Models an admission attempt as Idle, Connecting or Verifying a device, or Failed with that
 * device and an explanation.
 */
package com.garvano.stereorx.fleet

import com.garvano.stereorx.ble.ReceiverDevice

sealed interface ReceiverAdmissionState {
    data object Idle : ReceiverAdmissionState
    data class Connecting(val device: ReceiverDevice) : ReceiverAdmissionState
    data class Verifying(val device: ReceiverDevice) : ReceiverAdmissionState
    data class Failed(val device: ReceiverDevice, val explanation: String) : ReceiverAdmissionState
}

/*
 * Allows at most one refresh-and-reconnect per receiver boot key when the receiver advertises a
 * capability but its characteristic is missing.
 */
package com.garvano.stereorx.ble

internal class OptionalGattCapabilityRecovery {
    private val attemptedReceiverBoots = linkedSetOf<String>()

    fun evaluate(
        capabilityAdvertised: Boolean,
        characteristicPresent: Boolean,
        receiverBootKey: String,
    ): OptionalGattCapabilityRecoveryAction {
        if (!capabilityAdvertised || characteristicPresent) {
            return OptionalGattCapabilityRecoveryAction.NONE
        }
        // add returns false for a key already tried, so a second miss on the same boot gives NONE.
        // The set is never cleared.
        return if (attemptedReceiverBoots.add(receiverBootKey)) {
            OptionalGattCapabilityRecoveryAction.REFRESH_AND_RECONNECT
        } else {
            OptionalGattCapabilityRecoveryAction.NONE
        }
    }
}

/*
 * These are the states the kit hotspot moves through: Stopped, Starting, Active with its
 * credentials, or Failed with an explanation for the operator.
 */
package com.garvano.stereorx.network

sealed interface OperatorLocalNetworkState {
    data object Stopped : OperatorLocalNetworkState

    data object Starting : OperatorLocalNetworkState

    class Active(val ssid: String, val passphrase: String) : OperatorLocalNetworkState {
        /**
         * The passphrase is hidden here so that logging the state does not print it.
         */
        override fun toString(): String = "Active(ssid=$ssid, passphrase=<redacted>)"
    }

    data class Failed(val explanation: String) : OperatorLocalNetworkState
}

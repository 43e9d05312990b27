/*
 * Holds one network's name, signal value and whether it is secured.
 */
package com.garvano.stereorx.protocol

data class WifiNetwork(
    val ssid: String,
    val signal: Int,
    val secure: Boolean,
)

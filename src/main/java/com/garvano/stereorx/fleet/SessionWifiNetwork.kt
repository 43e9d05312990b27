/*
 * One SSID merged across hats, with the addresses that saw it.
 */
package com.garvano.stereorx.fleet

data class SessionWifiNetwork(
    val ssid: String,
    val secure: Boolean,
    val seenBy: Set<String>,
    val strongestSignal: Int,
)

package com.garvano.stereorx.fleet

import com.garvano.stereorx.protocol.WifiSnapshot

/** Wi-Fi snapshot of a HAT together with its online state. */
data class SessionWifiHat(
    val address: String,
    val name: String,
    val online: Boolean,
    val snapshot: WifiSnapshot = WifiSnapshot(),
)

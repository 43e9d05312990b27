/*
 * Fleet-wide Wi-Fi counts and network list, recomputed from hats on each read.
 */
package com.garvano.stereorx.fleet

data class SessionWifiSnapshot(val hats: List<SessionWifiHat> = emptyList()) {
    val onlineCount: Int
        get() = hats.count { it.online }

    /**
     * Offline hats are not counted, even if their snapshot shows a connection.
     */
    val connectedCount: Int
        get() = hats.count { it.online && it.snapshot.connection?.connected == true }

    val scanning: Boolean
        get() = hats.any { it.online && it.snapshot.scanning }

    val networks: List<SessionWifiNetwork>
        get() = aggregateSessionWifiNetworks(hats)
}

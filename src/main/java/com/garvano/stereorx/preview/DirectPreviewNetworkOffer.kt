/*
 * Holds the host, port and Wi-Fi credentials for a direct preview link. The init block throws
 * IllegalArgumentException on any invalid value, so every instance that exists has passed these
 * checks, and toString hides the three credentials.
 */
package com.garvano.stereorx.preview

data class DirectPreviewNetworkOffer(
    val ip: String,
    val port: Int,
    val ssid: String,
    val bssid: String,
    val psk: String,
) {
    init {
        require(ip.isNotBlank()) { "direct preview host is required" }
        require(port in 1..65_535) { "direct preview port is invalid" }
        // SSID and passphrase limits count UTF-8 bytes, not characters, so "é" uses two of them.
        val ssidBytes = ssid.toByteArray(Charsets.UTF_8).size
        require(ssidBytes in 1..32) { "direct preview SSID is invalid" }
        require(bssid.matches(BSSID)) { "direct preview BSSID is invalid" }
        val pskBytes = psk.toByteArray(Charsets.UTF_8).size
        require(pskBytes in 8..63) { "direct preview passphrase is invalid" }
    }

    override fun toString(): String =
        "DirectPreviewNetworkOffer(ip=$ip, port=$port, " +
            "ssid=<redacted>, bssid=<redacted>, psk=<redacted>)"

    private companion object {
        val BSSID = Regex("""(?i)^(?:[0-9a-f]{2}:){5}[0-9a-f]{2}$""")
    }
}

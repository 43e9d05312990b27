/*
 * Maps wire event names to Wi-Fi event kinds, and fromWire throws NoSuchElementException for an
 * unknown name instead of returning null.
 */
package com.garvano.stereorx.protocol

enum class WifiEventKind(val wireValue: String) {
    STATE("wifi_state"),
    SCAN_STARTED("wifi_scan_started"),
    NETWORK("wifi_network"),
    SCAN_FINISHED("wifi_scan_finished"),
    SCAN_FAILED("wifi_scan_failed");

    companion object {
        fun fromWire(value: String): WifiEventKind =
            entries.first { it.wireValue == value }
    }
}

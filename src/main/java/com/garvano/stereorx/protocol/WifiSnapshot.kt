package com.garvano.stereorx.protocol

/** A snapshot folded in order from a stream of Wi-Fi events. */
data class WifiSnapshot(
    val connection: WifiEvent? = null,
    /** Networks reported for the latest started scan, strongest first, then by SSID. */
    val networks: List<WifiNetwork> = emptyList(),
    val activeScanId: Int? = null,
    val scanning: Boolean = false,
    val scanError: String? = null,
) {
    /**
     * Folds one event in arrival order. A NETWORK row is accepted only for
     * the scan that was last started, and a FINISHED with a different id is
     * ignored. A FAILED is ignored only when a scan id is known and the
     * event names a different one.
     */
    fun ingest(event: WifiEvent): WifiSnapshot = when (event.kind) {
        WifiEventKind.STATE -> copy(connection = event)
        WifiEventKind.SCAN_STARTED -> event.scanId?.let {
            // A new scan drops earlier networks and any scan error but keeps the connection. A
            // start without an id changes nothing.
            WifiSnapshot(connection = connection, activeScanId = it, scanning = true)
        } ?: this
        WifiEventKind.NETWORK -> {
            // Before any scan has started, rows with no scan id also match here.
            if (event.scanId != activeScanId) {
                this
            } else {
                val ssid = event.ssid
                val signal = event.signal
                val secure = event.secure
                // Rows without an SSID, signal or security flag are ignored.
                if (ssid.isNullOrEmpty() || signal == null || secure == null) {
                    this
                } else {
                    val network = WifiNetwork(ssid, signal, secure)
                    // A repeated SSID replaces its earlier row, so each SSID appears once.
                    val merged = (networks.filterNot { it.ssid == network.ssid } + network)
                        .sortedWith(compareByDescending<WifiNetwork> { it.signal }.thenBy { it.ssid })
                    copy(networks = merged)
                }
            }
        }
        WifiEventKind.SCAN_FINISHED -> {
            if (event.scanId != activeScanId) this else copy(scanning = false)
        }
        WifiEventKind.SCAN_FAILED -> {
            // Before any scan has started, every failure applies, even one without an id.
            if (activeScanId != null && event.scanId != activeScanId) {
                this
            } else {
                copy(scanning = false, scanError = event.error)
            }
        }
    }
}

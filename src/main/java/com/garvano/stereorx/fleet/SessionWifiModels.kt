/*
 * Groups online hats' scanned networks by SSID into one ranked list, and maps a hat's latest
 * connection event to an outcome for one request. Both functions read only the hat snapshots
 * passed in.
 */
package com.garvano.stereorx.fleet

import com.garvano.stereorx.protocol.WifiNetwork

/**
 * Per SSID, secure is true if any hat says so, seenBy keeps distinct addresses, and the signal is
 * the maximum. The sort puts a network seen by two hats at signal 30 ahead of one seen by one hat
 * at 80.
 */
fun aggregateSessionWifiNetworks(hats: Collection<SessionWifiHat>): List<SessionWifiNetwork> =
    // `online` hats are the only source of "seen by"; offline hats contribute nothing.
    hats.asSequence()
        .filter { it.online }
        .flatMap { hat -> hat.snapshot.networks.asSequence().map { hat.address to it } }
        .groupBy { (_, network: WifiNetwork) -> network.ssid }
        .map { (ssid, rows) ->
            SessionWifiNetwork(
                ssid = ssid,
                secure = rows.any { it.second.secure },
                seenBy = rows.map { it.first }.toSet(),
                strongestSignal = rows.maxOf { it.second.signal },
            )
        }
        .sortedWith(
            compareByDescending<SessionWifiNetwork> { it.seenBy.size }
                .thenByDescending { it.strongestSignal }
                .thenBy { it.ssid },
        )

fun sessionWifiOutcome(
    hat: SessionWifiHat,
    requestId: Int?,
    requestedSsid: String,
): SessionWifiOutcome {
    if (!hat.online) return SessionWifiOutcome.OUT_OF_RANGE
    if (requestId == null) return SessionWifiOutcome.OUT_OF_RANGE
    // An event from another request id is ignored as stale, so the result is WAITING rather than
    // that event's state; unknown state strings also give WAITING.
    val event =
        hat.snapshot.connection?.takeIf { it.requestId == requestId }
            ?: return SessionWifiOutcome.WAITING
    return when {
        event.state == "connecting" -> SessionWifiOutcome.CONNECTING
        // Being connected to some other network doesn't count as success for this request.
        event.state == "connected" && event.connected == true ->
            if (event.ssid == requestedSsid) SessionWifiOutcome.CONNECTED
            else SessionWifiOutcome.WAITING
        event.state == "auth_failed" -> SessionWifiOutcome.AUTH_FAILED
        event.state == "failed" -> SessionWifiOutcome.FAILED
        else -> SessionWifiOutcome.WAITING
    }
}

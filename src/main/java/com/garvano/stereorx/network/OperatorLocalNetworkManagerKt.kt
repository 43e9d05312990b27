/*
 * Helpers for the hotspot manager: one removes quotes from legacy Wi-Fi configuration values, and
 * the other turns local-only hotspot failure codes into messages for the operator.
 */
@file:JvmName("OperatorLocalNetworkManagerKt")

package com.garvano.stereorx.network

import android.net.wifi.WifiManager

/**
 * At most one leading and one trailing quote are removed, so "\"kit\"" becomes "kit" and an
 * unquoted value is returned unchanged.
 */
internal fun String.unquotedWifiValue(): String =
    removePrefix("\"").removeSuffix("\"")

/**
 * Any code not listed here gets the same generic message that start uses for a runtime exception.
 */
fun operatorNetworkFailureExplanation(reason: Int): String =
    when (reason) {
        WifiManager.LocalOnlyHotspotCallback.ERROR_INCOMPATIBLE_MODE ->
            "Another Wi-Fi mode is preventing the kit network from starting."
        WifiManager.LocalOnlyHotspotCallback.ERROR_NO_CHANNEL ->
            "The phone could not find a usable Wi-Fi channel."
        WifiManager.LocalOnlyHotspotCallback.ERROR_TETHERING_DISALLOWED ->
            "This phone does not allow a local kit network."
        else -> "The phone could not create the kit network."
    }

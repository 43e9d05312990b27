/*
 * Draws the Wi-Fi status row: an icon, a small gap, and a bold label built from the session Wi-Fi
 * counts. The two flags come from the caller and decide which of three labels appears, so they
 * must match the snapshot's counts for the text to make sense.
 */
package com.garvano.stereorx.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garvano.stereorx.fleet.SessionWifiSnapshot

internal class WifiStatusRowContent(
    private val allOnlineConnected: Boolean,
    private val sessionWifi: SessionWifiSnapshot,
    private val someConnected: Boolean,
) {
    @Composable
    fun RowScope.Content() {
        // The icon has no content description because the label beside it carries the meaning.
        Icon(
            imageVector = Icons.Filled.Wifi,
            contentDescription = null,
            modifier = Modifier.size(15.dp),
        )
        // A 5 dp gap keeps the icon apart from the label.
        Spacer(modifier = Modifier.width(5.dp))
        // allOnlineConnected is checked first, so with both flags true the short form shows, e.g.
        // Wi-Fi · 4 connected. someConnected alone gives Wi-Fi · 2 of 4, and neither flag gives
        // Set up Wi-Fi.
        Text(
            text = if (allOnlineConnected) {
                "Wi-Fi · ${sessionWifi.connectedCount} connected"
            } else if (someConnected) {
                "Wi-Fi · ${sessionWifi.connectedCount} of ${sessionWifi.onlineCount}"
            } else {
                "Set up Wi-Fi"
            },
            fontWeight = FontWeight.Bold,
            fontSize = 10.sp,
        )
    }
}

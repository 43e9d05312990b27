package com.garvano.stereorx.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Text button content: Wi-Fi icon with the NETWORK label. */
internal object NetworkButtonLabel {

    /**
     * Icon and text both set Ink explicitly, overriding the button's content color. The
     * icon stays unlabelled because NETWORK names the button, and two leading spaces separate
     * them.
     */
    val content: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Filled.Wifi, contentDescription = null,
        tint = Ink, modifier = Modifier.size(size = 17.dp))
        Text(text = "  NETWORK", fontWeight = FontWeight.Bold, fontSize = 11.sp,
        color = Ink)
    }
}

/*
 * Builds button row content from an icon, a fixed gap and a small label, which the button's row
 * lays out left to right.
 */
package com.garvano.stereorx.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Button content: refresh icon with a "Refresh" label. */
internal object RescanButtonLabel {

    /**
     * The icon has no description because the Refresh text already names the action; a 5dp spacer
     * rather than leading spaces separates them.
     */
    val content: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Filled.Refresh, contentDescription = null,
        modifier = Modifier.size(size = 15.dp))
        Spacer(modifier = Modifier.width(width = 5.dp))
        Text(text = "Refresh", fontWeight = FontWeight.Bold, fontSize = 10.sp)
    }
}

/*
 * Draws a small accent marker before a spaced-out label inside a button's row.
 */
package com.garvano.stereorx.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Button content: an accent dot followed by the UPDATES label. */
internal object UpdatesButtonLabel {

    /**
     * The empty 6dp Box shows only its Accent background and has no clip, so it draws as a square.
     * Two leading spaces in the text set the gap after it, and 1sp letter spacing widens the
     * label.
     */
    val content: @Composable RowScope.() -> Unit = {
        Box(modifier = Modifier.size(size = 6.dp).background(color = Accent))
        Text(
            text = "  UPDATES",
            fontWeight = FontWeight.Bold,
            fontSize = 10.5.sp,
            letterSpacing = 1.sp
        )
    }
}

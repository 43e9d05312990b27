package com.garvano.stereorx.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Text button content: REFRESH label. */
internal object RefreshButtonLabel {

    /**
     * This label is 12sp, larger than the 11sp labels on the other text buttons. It is fixed to
     * Ink, ignoring the button's content color.
     */
    val content: @Composable RowScope.() -> Unit = {
        Text(text = "REFRESH", fontWeight = FontWeight.Bold, fontSize = 12.sp,
        color = Ink)
    }
}

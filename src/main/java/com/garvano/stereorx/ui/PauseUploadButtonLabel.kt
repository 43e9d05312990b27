package com.garvano.stereorx.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Text button content: muted PAUSE UPLOAD label. */
internal object PauseUploadButtonLabel {

    /**
     * The explicit Muted color replaces the button's content color, so the label does not
     * follow enabled or disabled state.
     */
    val content: @Composable RowScope.() -> Unit = {
        Text(text = "PAUSE UPLOAD", fontWeight = FontWeight.Bold, fontSize = 11.sp,
        color = Muted)
    }
}

/*
 * Keeps a single reusable RowScope lambda for a button's content.
 */
package com.garvano.stereorx.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/** Button content: "Close" label. */
internal object CloseButtonLabel {

    /**
     * Only the weight is set, so size and color come from the surrounding style and button.
     */
    val content: @Composable RowScope.() -> Unit = {
        Text(text = "Close", fontWeight = FontWeight.Bold)
    }
}

/*
 * Provides one reusable RowScope lambda that a button can take as its content.
 */
package com.garvano.stereorx.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/** Button content: "Remove from session" label. */
internal object RemoveFromSessionButtonLabel {

    /**
     * Only the bold weight is set, so size and color come from the surrounding style and button.
     */
    val content: @Composable RowScope.() -> Unit = {
        Text(text = "Remove from session", fontWeight = FontWeight.Bold)
    }
}

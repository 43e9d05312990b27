/*
 * Draws the label string, fixed at construction, as bold text in the Ink colour; the RowScope
 * extension lets a button's row content call it.
 */
package com.garvano.stereorx.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal class RecordButtonLabel(private val recordButtonLabel: String) {
    @Composable
    operator fun RowScope.invoke() {
        Text(recordButtonLabel, color = Ink, fontWeight = FontWeight.Bold)
    }
}

/*
 * Holds one shared row-content lambda that renders the plain Cancel label for a dialog text
 * button.
 */
package com.garvano.stereorx.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Content of the dialog's Cancel text button.
 */
internal object CancelButtonLabel {
  val content: @Composable RowScope.() -> Unit = { Text("Cancel") }
}

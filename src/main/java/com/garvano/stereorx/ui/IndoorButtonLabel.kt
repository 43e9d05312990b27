/*
 * Holds one shared row-content lambda that renders the plain Indoor label, in default style, for a
 * dialog text button.
 */
package com.garvano.stereorx.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Content of the dialog's Indoor text button.
 */
internal object IndoorButtonLabel {
  val content: @Composable RowScope.() -> Unit = { Text("Indoor") }
}

package com.garvano.stereorx.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * RowScope receiver lets this fill a row-based button content slot.
 */
@Suppress("unused")
internal object DismissButtonLabel {
  // Content of the dismiss text button
  val content: @Composable RowScope.() -> Unit = {
    // Text: Dismiss
    Text(
      "Dismiss",
      color = Muted,
    )
  }
}

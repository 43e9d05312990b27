/*
 * Shows a Muted note that the receiver confirms exposure before recording starts. Because it has
 * no RowScope receiver, it fits any plain composable slot.
 */
package com.garvano.stereorx.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Built once with the object, so every reader shares one lambda instance.
 */
@Suppress("unused")
internal object ExposureConfirmationNote {
  val content: @Composable () -> Unit = {
    // Text: The receiver will confirm the exposure before recording starts.
    Text(
      "The receiver will confirm the exposure before recording starts.",
      color = Muted,
    )
  }
}

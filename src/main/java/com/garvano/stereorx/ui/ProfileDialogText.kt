/*
 * Supplies the record profile dialog's body as a default-styled Text composable, built once.
 */
package com.garvano.stereorx.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Body text of the record profile dialog.
 */
internal object ProfileDialogText {
  val content: @Composable () -> Unit = { Text("Pick the lighting for this recording.") }
}

/*
 * Supplies the record profile dialog's title as one shared Text composable.
 */
package com.garvano.stereorx.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Title of the record profile dialog.
 */
internal object ProfileDialogTitle {
  val content: @Composable () -> Unit = { Text("Choose a mode") }
}

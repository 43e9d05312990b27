/*
 * Switches the dialog to the credentials step and leaves the SSID and password unchanged.
 */
package com.garvano.stereorx.ui

import androidx.compose.runtime.MutableState

internal class ShowCredentials(
  private val stepDelegate: MutableState<WifiDialogStep>
) : () -> Unit {
  override fun invoke() {
    stepDelegate.value = WifiDialogStep.CREDENTIALS
  }
}

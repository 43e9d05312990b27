/*
 * Starts manual network entry by clearing the SSID and password and assuming a secured network. It
 * flags the entry as manual and opens the credentials step.
 */
package com.garvano.stereorx.ui

import androidx.compose.runtime.MutableState

internal class ManualEntryRequested(
  private val ssidDelegate: MutableState<String>,
  private val secureDelegate: MutableState<Boolean>,
  private val manualDelegate: MutableState<Boolean>,
  private val passwordDelegate: MutableState<String>,
  private val stepDelegate: MutableState<WifiDialogStep>
) : () -> Unit {
  override fun invoke() {
    ssidDelegate.value = ""
    secureDelegate.value = true
    // SessionWifiNetworkPicked sets this flag to false.
    manualDelegate.value = true
    passwordDelegate.value = ""
    stepDelegate.value = WifiDialogStep.CREDENTIALS
  }
}

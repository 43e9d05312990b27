package com.garvano.stereorx.ui

import androidx.compose.runtime.MutableState

/**
 * Handles picking a listed network by copying its name and security flag into state. It clears
 * manual mode and the password, then opens the credentials step.
 */
internal class SessionWifiNetworkPicked(
  private val ssidDelegate: MutableState<String>,
  private val secureDelegate: MutableState<Boolean>,
  private val manualDelegate: MutableState<Boolean>,
  private val passwordDelegate: MutableState<String>,
  private val stepDelegate: MutableState<WifiDialogStep>
) : (String, Boolean) -> Unit {
  override fun invoke(name: String, secure: Boolean) {
    ssidDelegate.value = name
    secureDelegate.value = secure
    manualDelegate.value = false
    // Clearing stops a password typed for an earlier network from being sent with this one.
    passwordDelegate.value = ""
    stepDelegate.value = WifiDialogStep.CREDENTIALS
  }
}

/*
 * Turns a connect tap into a callback call with the trimmed SSID and an optional password. It
 * stores the returned request map, then shows the results step.
 */
package com.garvano.stereorx.ui

import androidx.compose.runtime.MutableState

internal class ConnectRequested(
  private val onConnect: (String, String?) -> Map<String, Int>,
  private val ssidDelegate: MutableState<String>,
  private val passwordDelegate: MutableState<String>,
  private val secureDelegate: MutableState<Boolean>,
  private val requestsDelegate: MutableState<Map<String, Int>>,
  private val stepDelegate: MutableState<WifiDialogStep>
) : () -> Unit {
  override fun invoke() {
    // Open networks are joined without a password
    requestsDelegate.value = onConnect(
      ssidDelegate.value.trim(),
      passwordDelegate.value.takeIf { secureDelegate.value },
    )
    // The step changes only after onConnect returns, so the results step reads the new map.
    stepDelegate.value = WifiDialogStep.RESULTS
  }
}

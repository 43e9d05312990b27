/*
 * Stores each edited SSID as typed; ConnectRequested trims it on connect.
 */
package com.garvano.stereorx.ui

import androidx.compose.runtime.MutableState

internal class SsidChanged(
  private val ssidDelegate: MutableState<String>
) : (String) -> Unit {
  override fun invoke(ssid: String) {
    ssidDelegate.value = ssid
  }
}

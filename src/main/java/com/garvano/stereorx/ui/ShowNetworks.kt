/*
 * Moves the dialog back to the network list step without clearing any entered field.
 */
package com.garvano.stereorx.ui

import androidx.compose.runtime.MutableState

internal class ShowNetworks(
  private val stepDelegate: MutableState<WifiDialogStep>
) : () -> Unit {
  override fun invoke() {
    stepDelegate.value = WifiDialogStep.NETWORKS
  }
}

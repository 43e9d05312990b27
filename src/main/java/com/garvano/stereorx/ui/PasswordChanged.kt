/*
 * Stores each edited password as typed, with no validation or trimming.
 */
package com.garvano.stereorx.ui

import androidx.compose.runtime.MutableState

internal class PasswordChanged(
  private val passwordDelegate: MutableState<String>
) : (String) -> Unit {
  override fun invoke(password: String) {
    passwordDelegate.value = password
  }
}

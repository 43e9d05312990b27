/*
 * Invoking it sets the shared showMenuDelegate flag to true; ShowMenuCloser sets it back to false.
 */
package com.garvano.stereorx.ui

import androidx.compose.runtime.MutableState

internal class ShowMenuOpener(private val showMenuDelegate: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showMenuDelegate.value = true
    }
}

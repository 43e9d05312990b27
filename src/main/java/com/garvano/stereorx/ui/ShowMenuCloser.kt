/*
 * Invoking it sets the shared showMenuDelegate flag to false, which undoes ShowMenuOpener.
 */
package com.garvano.stereorx.ui

import androidx.compose.runtime.MutableState

internal class ShowMenuCloser(private val showMenuDelegate: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showMenuDelegate.value = false
    }
}

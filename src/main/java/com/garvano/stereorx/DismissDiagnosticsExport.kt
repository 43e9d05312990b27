/*
 * Dismiss action: it clears the shared flag without starting any export.
 */
package com.garvano.stereorx

import androidx.compose.runtime.MutableState

internal class DismissDiagnosticsExport(private val showDiagnosticsExport: MutableState<Boolean>) :
    () -> Unit {
    override fun invoke() {
        showDiagnosticsExport.value = false
    }
}

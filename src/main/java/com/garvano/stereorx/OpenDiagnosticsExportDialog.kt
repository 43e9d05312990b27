/*
 * Sets the shared flag to true; the confirm and dismiss actions later clear it.
 */
package com.garvano.stereorx

import androidx.compose.runtime.MutableState

internal class OpenDiagnosticsExportDialog(private val showDiagnosticsExport: MutableState<Boolean>) :
    () -> Unit {
    override fun invoke() {
        showDiagnosticsExport.value = true
    }
}

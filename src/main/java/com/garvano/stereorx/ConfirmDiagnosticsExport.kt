/*
 * Confirm action for the export prompt: it clears the shared flag first, then starts the
 * activity's diagnostics export.
 */
package com.garvano.stereorx

import androidx.compose.runtime.MutableState

internal class ConfirmDiagnosticsExport(private val activity: MainActivity,
    private val showDiagnosticsExport: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showDiagnosticsExport.value = false
        activity.exportDiagnostics()
    }
}

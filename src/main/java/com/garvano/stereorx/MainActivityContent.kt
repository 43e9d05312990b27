/*
 * Sets the activity's root content: a full-screen background surface that holds the permission
 * gate, with the diagnostics export consent dialog composed beside it when asked for. A single
 * saveable flag object is shared by the gate's open action and the dialog's confirm and dismiss
 * actions. The gate, the dialog and the export itself communicate only through that object and the
 * activity.
 */
package com.garvano.stereorx

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.garvano.stereorx.ui.DiagnosticsExportConsentDialog

@Composable
internal fun MainActivityContent(activity: MainActivity) {
        // Filling the whole window here lets the inner Box fill it too, so TopStart alignment pins
        // the gate to the top-left corner of the screen.
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background,
        ) {
            // rememberSaveable keeps the dialog flag across configuration changes.
            val showDiagnosticsExport = rememberSaveable { ShowDiagnosticsExportState() }
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                // The permission gate can ask for the diagnostics export dialog.
                PermissionGate(activity.fleet, OpenDiagnosticsExportDialog(showDiagnosticsExport))
                // The dialog is composed only while the flag is true and sits in the same Box as
                // the gate.
                if (showDiagnosticsExport.value) {
                    // Confirm clears the flag before starting the export, so the dialog leaves
                    // composition either way. Dismiss only clears the flag and exports nothing.
                    DiagnosticsExportConsentDialog(
                        onConfirm = ConfirmDiagnosticsExport(activity, showDiagnosticsExport),
                        onDismiss = DismissDiagnosticsExport(showDiagnosticsExport),
                    )
                }
            }
        }
    }

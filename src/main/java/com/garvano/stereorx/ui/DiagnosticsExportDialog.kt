/*
 * Shows a consent dialog that describes a diagnostics bundle's contents before export and leaves
 * the export itself to the caller through onConfirm.
 */
package com.garvano.stereorx.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
internal fun DiagnosticsExportConsentDialog(onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // Dismissing the dialog by tapping outside or pressing back calls onDismiss, the same as
    // Cancel, so the caller sees both as declining. Only the Export button calls onConfirm.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Export diagnostics") },
        text = {
            Text(
                "The bundle contains a timestamped bridge log and names of installed " +
                    "apps found over USB. Wi-Fi credentials and screenshots are never included. " +
                    "Review it before sharing.",
            )
        },
        confirmButton = { TextButton(onClick = onConfirm) { Text("Export…") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        containerColor = Panel,
    )
}

/*
 * Renders a small, bold, muted label in a row, with text chosen only by whether the maintenance
 * snapshot reports completion.
 */
package com.garvano.stereorx.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.garvano.stereorx.fleet.MaintenanceSnapshot

internal class MaintenanceDoneLabel(
    private val snapshot: MaintenanceSnapshot,
) {
    @Composable
    fun RowScope.Content() {
        Text(
            text = if (snapshot.complete) "DONE" else "LEAVE THEM TO IT",
            fontWeight = FontWeight.Bold,
            fontSize = 11.sp,
            color = Muted,
        )
    }
}

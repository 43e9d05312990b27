/*
 * Builds the two dropdown entries, Refresh and Change receiver. Each click first sets the shared
 * showMenuDelegate flag to false and then calls the matching ReceiverController action, so the
 * flag is cleared before any controller work begins.
 */
package com.garvano.stereorx.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

import com.garvano.stereorx.R
import com.garvano.stereorx.ReceiverController

internal class ReceiverMenuContent(
    private val controller: ReceiverController,
    private val showMenuDelegate: MutableState<Boolean>,
) {
    /**
     * It is declared as a ColumnScope extension operator so that the menu's column content lambda
     * can call it directly.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        DropdownMenuItem(
            text = { Text(stringResource(R.string.action_refresh)) },
            onClick = {
                showMenuDelegate.value = false
                controller.refreshStatus()
            },
        )
        // Change receiver calls forgetReceiver; unlike Refresh, it does not query status.
        DropdownMenuItem(
            text = { Text(stringResource(R.string.action_change_receiver)) },
            onClick = {
                showMenuDelegate.value = false
                controller.forgetReceiver()
            },
        )
    }
}

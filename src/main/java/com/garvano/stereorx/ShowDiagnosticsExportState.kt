/*
 * Each call creates a new Compose state starting at false, which the open, confirm and dismiss
 * actions then share.
 */
package com.garvano.stereorx

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object ShowDiagnosticsExportState : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> {
        return mutableStateOf(false)
    }
}

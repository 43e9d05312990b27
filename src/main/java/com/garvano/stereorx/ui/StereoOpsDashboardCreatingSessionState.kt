/*
 * Each call yields a new Boolean Compose state initialised to false, not shared with earlier
 * calls.
 */
package com.garvano.stereorx.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object StereoOpsDashboardCreatingSessionState : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}

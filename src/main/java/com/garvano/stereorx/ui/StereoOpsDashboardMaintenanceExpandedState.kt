/*
 * Each call yields a new Boolean Compose state initialised to true, so callers must keep the
 * returned object to share it.
 */
package com.garvano.stereorx.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object StereoOpsDashboardMaintenanceExpandedState : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(true)
}

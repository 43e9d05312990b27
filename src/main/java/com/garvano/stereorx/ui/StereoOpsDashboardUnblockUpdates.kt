/*
 * Callback that sets the shared updatesBlocked state to false on every run.
 */
package com.garvano.stereorx.ui

import androidx.compose.runtime.MutableState

internal class StereoOpsDashboardUnblockUpdates(
    private val updatesBlocked: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        updatesBlocked.value = false
    }
}

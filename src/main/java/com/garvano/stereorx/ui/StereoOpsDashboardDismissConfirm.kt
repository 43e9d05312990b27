/*
 * Callback that clears the shared stop-all confirmation flag and does nothing else.
 */
package com.garvano.stereorx.ui

import androidx.compose.runtime.MutableState

internal class StereoOpsDashboardDismissConfirm(
    private val confirmStopAll: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        confirmStopAll.value = false
    }
}

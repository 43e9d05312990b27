/*
 * Counts one more search attempt in shared Compose state, then asks for a refresh.
 */
package com.garvano.stereorx.ui

import androidx.compose.runtime.MutableState

internal class RefreshAttemptAction(
    private val onRefresh: () -> Unit,
    private val searchAttempt: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        // The counter is raised before onRefresh is called, so the new count is already stored
        // when onRefresh runs.
        searchAttempt.value += 1
        onRefresh()
    }
}

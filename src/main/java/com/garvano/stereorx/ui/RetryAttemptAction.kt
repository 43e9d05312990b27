/*
 * Same steps as RefreshAttemptAction: counts one more search attempt, then calls onRefresh.
 */
package com.garvano.stereorx.ui

import androidx.compose.runtime.MutableState

internal class RetryAttemptAction(
    private val onRefresh: () -> Unit,
    private val searchAttempt: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        // If given the same state as the refresh action, retries and refreshes add to one shared
        // count.
        searchAttempt.value += 1
        onRefresh()
    }
}

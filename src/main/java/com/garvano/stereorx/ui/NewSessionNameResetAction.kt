package com.garvano.stereorx.ui

import androidx.compose.runtime.MutableState

/**
 * Resets the new-session name state to a fixed name captured when the action was built.
 */
internal class NewSessionNameResetAction(
    private val name: String,
    private val nameState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        nameState.value = name
    }
}

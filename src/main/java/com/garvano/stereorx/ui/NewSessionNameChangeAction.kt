package com.garvano.stereorx.ui

import androidx.compose.runtime.MutableState

/**
 * Stores each typed new-session name in a Compose state holder, replacing the previous value.
 */
internal class NewSessionNameChangeAction(
    private val nameState: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(value: String) {
        nameState.value = value
    }
}

package com.garvano.stereorx.ui

import androidx.compose.runtime.MutableState

/**
 * Submits the normalized partner code to [onConfigure] and records whether
 * it was rejected.
 */
internal class PartnerCodeSubmitAction(
    private val onConfigure: (String) -> Boolean,
    private val normalized: String,
    private val rejected: MutableState<Boolean>,
) : () -> Unit {
    /**
     * A false return from onConfigure marks the code rejected; a true return clears the flag.
     */
    override fun invoke() {
        rejected.value = !onConfigure(normalized)
    }
}

/*
 * Click callback that passes the profile fixed at construction to onChoose every time it runs.
 */
package com.garvano.stereorx.ui

import com.garvano.stereorx.protocol.CaptureProfile

internal class ProfileChoiceAction(
    private val onChoose: (CaptureProfile) -> Unit,
    private val selectedProfile: CaptureProfile,
) : () -> Unit {
    override fun invoke() = onChoose(selectedProfile)
}

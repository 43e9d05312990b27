/*
 * Invoking it always passes CaptureProfile.OUTDOOR to onChoose and never sends another profile.
 */
package com.garvano.stereorx.ui

import com.garvano.stereorx.protocol.CaptureProfile

internal class ProfileDialogOutdoorAction(
    private val onChoose: (CaptureProfile) -> Unit,
) : () -> Unit {
    override fun invoke() = onChoose(CaptureProfile.OUTDOOR)
}

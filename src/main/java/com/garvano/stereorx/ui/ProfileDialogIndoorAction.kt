/*
 * Invoking it always passes CaptureProfile.INDOOR to onChoose and never sends another profile.
 */
package com.garvano.stereorx.ui

import com.garvano.stereorx.protocol.CaptureProfile

internal class ProfileDialogIndoorAction(
    private val onChoose: (CaptureProfile) -> Unit,
) : () -> Unit {
    override fun invoke() = onChoose(CaptureProfile.INDOOR)
}

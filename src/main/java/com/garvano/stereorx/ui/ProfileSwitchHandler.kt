/*
 * Turns a Boolean switch state into a profile, with true giving INDOOR and false giving OUTDOOR,
 * and forwards it to onSelectedProfileChange.
 */
package com.garvano.stereorx.ui

import com.garvano.stereorx.protocol.CaptureProfile

internal class ProfileSwitchHandler(
    private val onSelectedProfileChange: (CaptureProfile) -> Unit,
) : (Boolean) -> Unit {
    override fun invoke(indoor: Boolean) {
        onSelectedProfileChange(if (indoor) CaptureProfile.INDOOR else CaptureProfile.OUTDOOR)
    }
}

/*
 * Each call yields a new Compose state holding a CaptureProfile, initialised to OUTDOOR. Changes
 * to one returned state are not seen by another.
 */
package com.garvano.stereorx.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.garvano.stereorx.protocol.CaptureProfile

internal object StereoOpsDashboardPreferredProfileState : () -> MutableState<CaptureProfile> {
    override fun invoke(): MutableState<CaptureProfile> = mutableStateOf(CaptureProfile.OUTDOOR)
}

/*
 * Each time the object is invoked it gives a fresh Compose state holder that starts at
 * DEFAULT_CAPTURE_PROFILE.
 */
package com.garvano.stereorx.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import com.garvano.stereorx.protocol.CaptureProfile

internal object DefaultPreferredProfileState : () -> MutableState<CaptureProfile> {
    override fun invoke(): MutableState<CaptureProfile> = mutableStateOf(DEFAULT_CAPTURE_PROFILE)
}

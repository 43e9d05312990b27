/*
 * Provides a shared icon lambda with no receiver, so it fits plain composable slots.
 */
package com.garvano.stereorx.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/** Close icon. */
internal object HatDetailCloseIcon {

    /**
     * Unlike icons paired with text, this icon carries a description that screen readers announce.
     */
    val content: @Composable () -> Unit = {
        Icon(imageVector = Icons.Filled.Close, contentDescription = "Close")
    }
}

package com.garvano.stereorx.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/** Close icon. */
internal object SessionChooserCloseIcon {

    /**
     * The icon has no tint, so it takes the surrounding content color. Screen readers announce
     * "Close".
     */
    val content: @Composable () -> Unit = {
        Icon(imageVector = Icons.Filled.Close, contentDescription = "Close")
    }
}

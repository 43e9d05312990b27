package com.garvano.stereorx.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared placeholder label for the Wi-Fi sheet's password field.
internal object PasswordPlaceholder {
    /**
     * Defined once here, so changing InkFaint or the text alters every reuse.
     */
    internal val content: @Composable () -> Unit = { Text("Password", color = InkFaint) }
}

/*
 * Holds one shared composable lambda that a button can take as its RowScope content.
 */
package com.garvano.stereorx.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Button content: a light "+" sign. */
internal object AddButtonLabel {

    /**
     * No color is set, so the sign follows the button's content color.
     */
    val content: @Composable RowScope.() -> Unit = {
        Text(text = "+", fontWeight = FontWeight.Light, fontSize = 20.sp)
    }
}

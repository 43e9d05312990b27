/*
 * Supplies two row-content lambdas that emit nothing, so header slots needing trailing content can
 * be filled without drawing anything.
 */
package com.garvano.stereorx.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

// Shared empty row-content lambdas used by the theme's composables.
internal object EmptyTrailingSlots {
    /**
     * Both lambdas draw nothing and live in an object, so callers share single instances.
     */
    internal val appHeader: @Composable RowScope.() -> Unit = { }
    internal val sheetHeader: @Composable RowScope.() -> Unit = { }
}

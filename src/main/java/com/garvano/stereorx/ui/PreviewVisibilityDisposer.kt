/*
 * Effect cleanup: when the effect is disposed, it tells the ReceiverController that the preview is
 * not visible.
 */
package com.garvano.stereorx.ui

import androidx.compose.runtime.DisposableEffectResult

import com.garvano.stereorx.ReceiverController

internal class PreviewVisibilityDisposer(private val controller: ReceiverController) : DisposableEffectResult {
    override fun dispose() = controller.setPreviewVisible(false)
}

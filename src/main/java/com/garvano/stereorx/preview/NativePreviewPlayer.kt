/*
 * Suspending preview playback that reports events and returns one result, with a replaceable
 * output surface.
 */
package com.garvano.stereorx.preview

import android.view.Surface

interface NativePreviewPlayer {
    suspend fun play(
        session: PreviewSession,
        onEvent: (NativePreviewEvent) -> Unit,
    ): NativePreviewResult
    fun stop()
    fun setSurface(surface: Surface?)
}

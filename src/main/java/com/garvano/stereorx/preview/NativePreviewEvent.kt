/*
 * Progress events a player reports: connected, then the first rendered frame's sequence and time.
 */
package com.garvano.stereorx.preview

sealed interface NativePreviewEvent {
    data object Connected : NativePreviewEvent

    data class FirstFrameRendered(
        val sequence: Long,
        val captureNs: Long,
    ) : NativePreviewEvent
}

/*
 * Models the preview's states as a sealed set, so a when over them must cover each case; Loading
 * and NeedsNearbyAccess keep the last frame, if any.
 */
package com.garvano.stereorx.preview

sealed interface PreviewUiState {
    data class Loading(
        val stage: PreviewProgressStage,
        val lastFrame: PreviewFrame? = null,
        val retryAttempt: Int = 0,
    ) : PreviewUiState

    data class Live(val frame: PreviewFrame) : PreviewUiState
    data class NeedsNearbyAccess(val lastFrame: PreviewFrame?) : PreviewUiState
    data object Unavailable : PreviewUiState
    data object Unsupported : PreviewUiState
}

/*
 * Outcomes of one frame fetch; PreviewCoordinator's polling loop maps each to stale counting,
 * recovery or direct fallback.
 */
package com.garvano.stereorx.preview

sealed interface PreviewFetchResult {
    data class Frame(val value: PreviewFrame) : PreviewFetchResult
    data object NoNewFrame : PreviewFetchResult
    data object SessionExpired : PreviewFetchResult
    data object EndpointUnavailable : PreviewFetchResult
    data object ReceiverUnavailable : PreviewFetchResult
    data object RetryableFailure : PreviewFetchResult
}

/*
 * Ways a play call can end, keeping retryable failures apart from an unavailable receiver or
 * endpoint and an expired session.
 */
package com.garvano.stereorx.preview

sealed interface NativePreviewResult {
    data object ReceiverUnavailable : NativePreviewResult

    data object EndpointUnavailable : NativePreviewResult

    data object SessionExpired : NativePreviewResult

    data object RetryableFailure : NativePreviewResult
}

/*
 * Groups the preview's millisecond timings and its retry and failure counts into one immutable
 * value with defaults, so a caller can change a single setting through named arguments or copy.
 */
package com.garvano.stereorx.preview

data class PreviewTiming(
    val renewAfterMs: Long = 12_000L,
    val retryDelayMs: Long = 350L,
    val responseProbeIntervalMs: Long = 500L,
    val startResponseTimeoutMs: Long = DEFAULT_START_RESPONSE_TIMEOUT_MS,
    val startRetryLimit: Int = 1,
    val stalePollLimit: Int = 3,
    val restartFailureLimit: Int = 6,
    val sessionRecoveryLimit: Int = 2,
    val decodeFailureLimit: Int = 2,
    val directFallbackFailureLimit: Int = 2,
    val directFallbackLimit: Int = 2,
    val directResponseTimeoutMs: Long = 10_000L,
    val directAcquisitionTimeoutMs: Long = DIRECT_NETWORK_ACQUISITION_TIMEOUT_MS,
)

package com.garvano.stereorx.preview

const val RECEIVER_FIRST_FRAME_BOUND_MS = 12_000L

/**
 * Allows one second beyond the first-frame bound: 12,000 + 1,000 = 13,000 ms.
 */
const val DEFAULT_START_RESPONSE_TIMEOUT_MS = RECEIVER_FIRST_FRAME_BOUND_MS + 1_000L

const val PREVIEW_PROGRESS_MILESTONES = 4

/*
 * A suspending source of preview frames that returns frames after a given sequence.
 */
package com.garvano.stereorx.preview

interface PreviewFrameSource {
    suspend fun fetch(
        session: PreviewSession,
        afterSequence: Long?
    ): PreviewFetchResult
}

/*
 * Pairs a capture command with the request id used to match its replies.
 */
package com.garvano.stereorx.protocol

data class CaptureCommandIntent(
    val kind: CaptureCommandKind,
    val requestId: Int,
)

/*
 * One recording session listed by the receiver, with its upload state.
 */
package com.garvano.stereorx.protocol

data class ReceiverSession(
    val id: String,
    val bytes: Long,
    val startedUnixMs: Long?,
    val stoppedUnixMs: Long?,
    val state: SessionUploadState,
)

/*
 * Models one upload command's lifecycle: Requesting and Accepted carry the command and its request
 * id, while Failed keeps the command with an error message.
 */
package com.garvano.stereorx.protocol

sealed interface UploadCommandState {
    data object Idle : UploadCommandState

    data class Requesting(
        val command: UploadCommandKind,
        val requestId: Int,
    ) : UploadCommandState

    data class Accepted(
        val command: UploadCommandKind,
        val requestId: Int,
    ) : UploadCommandState

    data class Failed(
        val command: UploadCommandKind,
        val message: String,
    ) : UploadCommandState
}

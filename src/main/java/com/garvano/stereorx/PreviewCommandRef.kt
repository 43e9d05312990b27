/*
 * Lets holders of a suspend (ByteArray) -> Boolean forward preview payloads to
 * ReceiverController.dispatchPreviewCommand.
 */
package com.garvano.stereorx

internal class PreviewCommandRef(
    private val controller: ReceiverController,
) : suspend (ByteArray) -> Boolean {
    override suspend fun invoke(payload: ByteArray) = controller.dispatchPreviewCommand(payload)
}

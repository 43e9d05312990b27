/*
 * Exposes ReceiverController.readPreviewTruth as a no-argument suspend function returning its
 * Boolean.
 */
package com.garvano.stereorx

internal class TruthReadRef(
    private val controller: ReceiverController,
) : suspend () -> Boolean {
    override suspend fun invoke() = controller.readPreviewTruth()
}

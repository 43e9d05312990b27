/*
 * Wraps the controller's upload-all call as a no-argument callback.
 */
package com.garvano.stereorx.ui

import com.garvano.stereorx.ReceiverController

internal class UploadTruthUploadAllAction(
    private val receiver: ReceiverController,
) : () -> Unit {
    override fun invoke() = receiver.uploadAll()
}

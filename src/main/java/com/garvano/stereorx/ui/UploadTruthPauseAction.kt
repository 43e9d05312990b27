/*
 * Wraps the controller's upload pause call as a no-argument callback.
 */
package com.garvano.stereorx.ui

import com.garvano.stereorx.ReceiverController

internal class UploadTruthPauseAction(
    private val receiver: ReceiverController,
) : () -> Unit {
    override fun invoke() = receiver.pauseUpload()
}

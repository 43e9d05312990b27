/*
 * Wraps the controller's upload resume call as a no-argument callback.
 */
package com.garvano.stereorx.ui

import com.garvano.stereorx.ReceiverController

internal class UploadTruthResumeAction(
    private val receiver: ReceiverController,
) : () -> Unit {
    override fun invoke() = receiver.resumeUpload()
}

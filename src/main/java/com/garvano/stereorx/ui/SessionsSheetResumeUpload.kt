/*
 * Callback object that forwards each invocation to the controller's resumeUpload.
 */
package com.garvano.stereorx.ui

import com.garvano.stereorx.ReceiverController

internal class SessionsSheetResumeUpload(
    private val controller: ReceiverController,
) : () -> Unit {
    override fun invoke() = controller.resumeUpload()
}

/*
 * Callback object that forwards each invocation to the controller's pauseUpload.
 */
package com.garvano.stereorx.ui

import com.garvano.stereorx.ReceiverController

internal class SessionsSheetPauseUpload(
    private val controller: ReceiverController,
) : () -> Unit {
    override fun invoke() = controller.pauseUpload()
}

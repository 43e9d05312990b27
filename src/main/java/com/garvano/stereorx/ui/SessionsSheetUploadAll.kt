/*
 * Callback object that forwards each invocation to the controller's uploadAll.
 */
package com.garvano.stereorx.ui

import com.garvano.stereorx.ReceiverController

internal class SessionsSheetUploadAll(
    private val controller: ReceiverController,
) : () -> Unit {
    override fun invoke() = controller.uploadAll()
}

/*
 * Wraps the controller's session listing call as a no-argument callback.
 */
package com.garvano.stereorx.ui

import com.garvano.stereorx.ReceiverController

internal class PlainRecordingsListAction(
    private val receiver: ReceiverController,
) : () -> Unit {
    override fun invoke() = receiver.listSessions()
}

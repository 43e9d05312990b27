/*
 * Adapts the controller's status refresh into a no-argument callback.
 */
package com.garvano.stereorx.ui

import com.garvano.stereorx.ReceiverController

internal class PlainHealthRefreshAction(
    private val receiver: ReceiverController,
) : () -> Unit {
    override fun invoke() = receiver.refreshStatus()
}

/*
 * Invoking it asks the held ReceiverController to clear its action message.
 */
package com.garvano.stereorx.ui

import com.garvano.stereorx.ReceiverController

internal class PlainHomeScreenClearMessageAction(private val controller: ReceiverController) : () -> Unit {
    override fun invoke() = controller.clearActionMessage()
}

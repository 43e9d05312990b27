/*
 * Invoking it asks the held ReceiverController to refresh its status; the class is visible only
 * within this file.
 */
package com.garvano.stereorx.ui

import com.garvano.stereorx.ReceiverController

private class PlainHomeScreenRefreshAction(private val controller: ReceiverController) : () -> Unit {
    override fun invoke() = controller.refreshStatus()
}

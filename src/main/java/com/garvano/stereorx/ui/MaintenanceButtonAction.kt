/*
 * Routes one maintenance button press to a callback. The emptying flag decides which enum is read:
 * the upload action while emptying, the update action otherwise. The other enum is ignored for
 * that press, and values with no branch do nothing.
 */
package com.garvano.stereorx.ui

import com.garvano.stereorx.fleet.EmptyHatsAction
import com.garvano.stereorx.fleet.UpdateHatsAction

internal class MaintenanceButtonAction(
    private val emptying: Boolean,
    private val uploadAction: EmptyHatsAction,
    private val onWifi: () -> Unit,
    private val onPause: () -> Unit,
    private val onResume: () -> Unit,
    private val onStart: () -> Unit,
    private val updateAction: UpdateHatsAction,
    private val onDone: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        if (emptying) {
            when (uploadAction) {
                EmptyHatsAction.CONNECT_WIFI -> onWifi()
                EmptyHatsAction.PAUSE -> onPause()
                EmptyHatsAction.RESUME -> onResume()
                // NONE also calls onStart, so a press with no pending emptying step still starts
                // one.
                EmptyHatsAction.START, EmptyHatsAction.NONE -> onStart()
                else -> Unit
            }
        } else {
            when (updateAction) {
                UpdateHatsAction.CONNECT_WIFI -> onWifi()
                // CHECK and INSTALL both call onStart, so this button does not tell them apart.
                UpdateHatsAction.CHECK, UpdateHatsAction.INSTALL -> onStart()
                UpdateHatsAction.DONE -> onDone()
                else -> Unit
            }
        }
    }
}

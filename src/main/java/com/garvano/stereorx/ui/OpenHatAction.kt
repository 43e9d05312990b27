/*
 * Binds the open callback to one hat, so a tap opens it by address.
 */
package com.garvano.stereorx.ui

import com.garvano.stereorx.fleet.FleetHatSummary

internal class OpenHatAction(
    private val onOpen: (String) -> Unit,
    private val hat: FleetHatSummary,
) : () -> Unit {
    override fun invoke() = onOpen(hat.address)
}

/*
 * Wraps the add-remembered callback as a no-argument action that passes this hat's address.
 */
package com.garvano.stereorx.ui

import com.garvano.stereorx.fleet.FleetHatSummary

internal class AddRememberedHatAction(
    private val onAddRemembered: (String) -> Unit,
    private val hat: FleetHatSummary,
) : () -> Unit {
    override fun invoke() = onAddRemembered(hat.address)
}

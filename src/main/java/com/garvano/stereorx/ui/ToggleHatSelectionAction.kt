/*
 * Binds the selection toggle to one hat and passes its address when invoked.
 */
package com.garvano.stereorx.ui

import com.garvano.stereorx.fleet.FleetHatSummary

internal class ToggleHatSelectionAction(
    private val onToggleSelected: (String) -> Unit,
    private val hat: FleetHatSummary,
) : () -> Unit {
    override fun invoke() = onToggleSelected(hat.address)
}

/*
 * When invoked, picks one of three hat callbacks from the hat's current state and calls it with
 * the hat's address.
 */
package com.garvano.stereorx.ui

import com.garvano.stereorx.fleet.FleetHatCondition
import com.garvano.stereorx.fleet.FleetHatSummary

internal class HatPrimaryAction(
    private val hat: FleetHatSummary,
    private val onStop: (String) -> Unit,
    private val onStart: (String) -> Unit,
    private val onOpen: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // RECORDING is checked first, so a recording hat always gets stop even if canStart is
        // true; otherwise start if allowed, else open.
        val action = if (hat.condition == FleetHatCondition.RECORDING) onStop else if (hat.canStart) onStart else onOpen
        action(hat.address)
    }
}

/*
 * Writes each edit of a hat's name field into a shared state map, keyed by that hat's address.
 */
package com.garvano.stereorx.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.text.input.TextFieldValue

import com.garvano.stereorx.fleet.FleetHatSummary

internal class NameFieldChangeAction(
    private val names: SnapshotStateMap<String, TextFieldValue>,
    private val hat: FleetHatSummary,
) : Function1<TextFieldValue, Unit> {
    override fun invoke(value: TextFieldValue) {
        // Replacing the entry lets Compose observe the change, and SaveNamesAction later reads the
        // same address key.
        names[hat.address] = value
    }
}

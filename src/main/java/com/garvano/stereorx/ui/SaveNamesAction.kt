/*
 * Saves a name for every hat in list order, taking typed text from the shared field map, then
 * signals completion once.
 */
package com.garvano.stereorx.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.text.input.TextFieldValue

import com.garvano.stereorx.fleet.FleetHatSummary

internal class SaveNamesAction(
    private val hats: List<FleetHatSummary>,
    private val onDone: () -> Unit,
    private val onSave: (String, String) -> Unit,
    private val names: SnapshotStateMap<String, TextFieldValue>,
) : () -> Unit {
    override fun invoke() {
        hats.forEachIndexed { index, hat ->
            val input = names[hat.address]?.text.orEmpty()
            // A missing or blank entry gets a default numbered by list position; for example, the
            // third hat with no text is saved as Person 3.
            val name = input.ifBlank { "Person ${index + 1}" }
            onSave(hat.address, name)
        }

        // onDone runs once after all hats are saved, even when the list is empty.
        onDone()
    }
}

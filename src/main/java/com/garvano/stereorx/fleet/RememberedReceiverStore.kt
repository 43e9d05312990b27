/*
 * Persists remembered receivers as one JSON string in private shared preferences, and migrates a
 * legacy single-address entry on first load. Each change reloads the list, edits it and writes it
 * back through save, which also deletes the legacy keys.
 */
package com.garvano.stereorx.fleet

import android.content.Context

import com.garvano.stereorx.ble.ReceiverDevice

class RememberedReceiverStore(context: Context) {
    private val preferences =
        context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    fun load(): List<RememberedReceiver> {
        // A stored list wins even when empty, and so does a corrupt string, because it decodes to
        // an empty list instead of null.
        preferences.getString(KEY_RECEIVERS, null)?.let(::decodeRememberedReceivers)?.let { return it }

        // The legacy address becomes a one-element list and is saved at once, so later loads read
        // the new key.
        val legacyAddress = preferences.getString(LEGACY_KEY_ADDRESS, null) ?: return emptyList()
        return listOf(
            RememberedReceiver(
                address = legacyAddress,
                name = preferences.getString(LEGACY_KEY_NAME, null),
            ),
        ).also(::save)
    }

    fun add(device: ReceiverDevice): List<RememberedReceiver> {
        val candidate = RememberedReceiver(device.address, device.name)
        val candidateKey = candidate.stableKey
        // Drops entries that match the device by address or by stable key, adds it, then sorts by
        // name, or by address when unnamed.
        val remembered = load()
            .filterNot { it.address == device.address || it.stableKey == candidateKey }
            .plus(candidate)
            .sortedBy { it.name ?: it.address }
        save(remembered)
        return remembered
    }

    fun remove(address: String): List<RememberedReceiver> {
        val remembered = load().filterNot { it.address == address }
        save(remembered)
        return remembered
    }

    private fun save(receivers: List<RememberedReceiver>) {
        preferences.edit()
            .putString(KEY_RECEIVERS, encodeRememberedReceivers(receivers))
            .remove(LEGACY_KEY_ADDRESS)
            .remove(LEGACY_KEY_NAME)
            .apply()
    }

    private companion object {
        const val PREFERENCES = "stereorx_receiver"
        const val KEY_RECEIVERS = "receivers_v2"
        const val LEGACY_KEY_ADDRESS = "address"
        const val LEGACY_KEY_NAME = "name"
    }
}

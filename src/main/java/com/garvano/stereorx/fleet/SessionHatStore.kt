/*
 * Keeps a set of session-to-receiver pairings in private SharedPreferences as one JSON string.
 * Every query reads and decodes the whole set again. Every change loads the set, transforms it
 * with the top-level helpers and saves it back, then returns the saved set. migrateLegacy merges
 * older state once and records that with a separate flag.
 */
package com.garvano.stereorx.fleet

import android.content.Context

internal class SessionHatStore(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    fun load(): Set<SessionHatMembership> = decodeSessionHatMemberships(preferences.getString(KEY_MEMBERSHIPS, null))

    /**
     * A null session returns an empty set without reading preferences. Otherwise the keys keep the
     * order in which the decoded set yields them.
     */
    fun receiverKeys(sessionId: String?): Set<String> =
        if (sessionId == null) {
            emptySet()
        } else {
            load()
                .asSequence()
                .filter { it.sessionId == sessionId }
                .map { it.receiverKey }
                .toCollection(linkedSetOf())
        }

    /**
     * Adding a pair that is already stored leaves the set unchanged, because data-class equality
     * deduplicates it, but the value is still rewritten.
     */
    fun add(sessionId: String, receiverKey: String): Set<SessionHatMembership> =
        save(load() + SessionHatMembership(sessionId = sessionId, receiverKey = receiverKey))

    fun remove(sessionId: String, receiverKey: String): Set<SessionHatMembership> =
        save(load().filterNot { it.sessionId == sessionId && it.receiverKey == receiverKey }.toSet())

    fun removeReceiver(receiverKey: String): Set<SessionHatMembership> =
        save(load().filter { it.receiverKey != receiverKey }.toSet())

    fun replaceReceiverKey(previousReceiverKey: String, receiverKey: String): Set<SessionHatMembership> =
        save(rekeySessionMemberships(load(), previousReceiverKey, receiverKey))

    fun migrateLegacy(activeSessionId: String?, receiverKeys: Collection<String>) {
        // Once the flag is set, later calls return at once even if the receiver list passed in has
        // changed.
        if (preferences.getBoolean(KEY_LEGACY_MIGRATED, false)) return

        save(load() + legacySessionMemberships(activeSessionId, receiverKeys))
        // The flag is written only after the merged memberships have been queued for saving.
        preferences.edit().putBoolean(KEY_LEGACY_MIGRATED, true).apply()
    }

    private fun save(memberships: Set<SessionHatMembership>): Set<SessionHatMembership> {
        // apply() updates the in-memory preferences at once and writes to disk asynchronously, so
        // a load() right after this sees the new set.
        preferences.edit().putString(KEY_MEMBERSHIPS, encodeSessionHatMemberships(memberships)).apply()
        return memberships
    }

    private companion object {
        const val PREFERENCES = "stereorx_session_hats"
        const val KEY_MEMBERSHIPS = "memberships_v1"
        const val KEY_LEGACY_MIGRATED = "legacy_migrated_v1"
    }
}

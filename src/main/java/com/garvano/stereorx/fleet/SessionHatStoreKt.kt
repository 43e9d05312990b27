/*
 * Pure helpers behind SessionHatStore: building memberships from legacy state, renaming a receiver
 * key, and converting the set to and from a JSON array of objects holding session_id and
 * receiver_key. Encoding sorts its output and decoding drops blank entries, so a round trip keeps
 * every non-blank pair.
 */
package com.garvano.stereorx.fleet

import org.json.JSONArray
import org.json.JSONObject

/**
 * A null session yields nothing. Blank keys are skipped and duplicates collapse, e.g. session "s1"
 * with ["a", " ", "a"] gives {(s1, a)}.
 */
internal fun legacySessionMemberships(
    activeSessionId: String?,
    receiverKeys: Collection<String>
): Set<SessionHatMembership> =
    if (activeSessionId == null) {
        emptySet()
    } else {
        receiverKeys
            .asSequence()
            .filter { it.isNotBlank() }
            .map { SessionHatMembership(sessionId = activeSessionId, receiverKey = it) }
            .toCollection(linkedSetOf())
    }

internal fun rekeySessionMemberships(
    memberships: Set<SessionHatMembership>,
    previousReceiverKey: String,
    receiverKey: String
): Set<SessionHatMembership> =
    if (previousReceiverKey == receiverKey) {
        memberships
    } else {
        // Collecting into a set merges a renamed pair with one that already exists, e.g. {(s1,
        // old), (s1, new)} renamed old→new becomes {(s1, new)}.
        memberships.mapTo(linkedSetOf()) { membership ->
            if (membership.receiverKey == previousReceiverKey) {
                membership.copy(receiverKey = receiverKey)
            } else {
                membership
            }
        }
    }

internal fun encodeSessionHatMemberships(memberships: Set<SessionHatMembership>): String {
    val array = JSONArray()
    memberships
        .sortedWith(compareBy<SessionHatMembership>({ it.sessionId }, { it.receiverKey }))
        .forEach { membership ->
            array.put(
                JSONObject().apply {
                    put("session_id", membership.sessionId)
                    put("receiver_key", membership.receiverKey)
                }
            )
        }
    return array.toString()
}

internal fun decodeSessionHatMemberships(encoded: String?): Set<SessionHatMembership> =
    runCatching {
        if (encoded == null) {
            emptySet()
        } else {
            val array = JSONArray(encoded)
            buildSet {
                for (index in 0 until array.length()) {
                    val item = array.getJSONObject(index)
                    val sessionId = item.optString("session_id")
                    // A missing key reads as empty and drops the item.
                    if (sessionId.isBlank()) continue
                    val receiverKey = item.optString("receiver_key")
                    if (receiverKey.isNotBlank()) add(SessionHatMembership(sessionId, receiverKey))
                }
            }
        }
    }.getOrDefault(emptySet())

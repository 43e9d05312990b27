/*
 * Converts session lists to and from a JSON array of objects and filters sessions by kind.
 * Decoding tolerates bad input and picks the active session, and it reads the same marker the
 * store writes for no selection.
 */
@file:JvmName("OperatorSessionStoreKt")

package com.garvano.stereorx.fleet

import org.json.JSONArray
import org.json.JSONObject

/**
 * Keep only recording sessions and preserve the active selection when it
 * survives cleanup.
 */
fun recordingOnlySessions(current: StoredOperatorSessions): StoredOperatorSessions {
    val recordingSessions = current.sessions.filter { it.kind == OperatorJob.RECORD }
    // An active session of another kind is cleared, not replaced, so the result may have no
    // selection.
    val activeId = current.activeId?.takeIf { id -> recordingSessions.any { it.id == id } }
    return StoredOperatorSessions(recordingSessions, activeId)
}

fun encodeOperatorSessions(sessions: List<OperatorWorkSession>): String = JSONArray().apply {
    sessions.forEach { session ->
        put(
            JSONObject().apply {
                put("id", session.id)
                put("name", session.name)
                put("created_at", session.createdAtEpochMs)
                put("kind", session.kind.name)
            },
        )
    }
}.toString()

fun decodeOperatorSessions(encoded: String?, activeId: String?): StoredOperatorSessions {
    // Any parse failure, such as malformed JSON or a non-object element, discards the whole list
    // and yields an empty one.
    val sessions = runCatching {
        val list = encoded ?: return@runCatching emptyList()
        val array = JSONArray(list)
        // If entries repeat an id, distinctBy keeps only the first one.
        buildList {
            for (index in 0 until array.length()) {
                val item = array.getJSONObject(index)
                val id = item.optString("id")
                // Entries with a blank id or a blank name are skipped. An unknown kind becomes
                // RECORD, and a missing timestamp becomes 0.
                if (id.isBlank()) continue
                val name = item.optString("name").trim()
                if (name.isEmpty()) continue
                val kind = runCatching { OperatorJob.valueOf(item.optString("kind")) }
                    .getOrDefault(OperatorJob.RECORD)
                add(
                    OperatorWorkSession(
                        id = id,
                        name = name,
                        createdAtEpochMs = item.optLong("created_at"),
                        kind = kind,
                    ),
                )
            }
        }.distinctBy { it.id }
    }.getOrDefault(emptyList())

    val affirmedNone = activeId == "__none__"
    // If the stored id "b" is absent from sessions [a, c], or no id is stored, "a" is chosen. The
    // marker value gives null.
    val selected = when {
        affirmedNone -> null
        sessions.any { it.id == activeId } -> activeId
        else -> sessions.firstOrNull()?.id
    }
    return StoredOperatorSessions(sessions, selected)
}

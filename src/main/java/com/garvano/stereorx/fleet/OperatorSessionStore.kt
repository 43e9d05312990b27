/*
 * Persists operator work sessions and the active-session choice as two strings in private shared
 * preferences. Each public operation loads the full state, derives a new StoredOperatorSessions,
 * writes it through save and returns it. Encoding and decoding come from the top-level functions
 * that the cleanup filter also uses.
 */
package com.garvano.stereorx.fleet

import android.content.Context
import java.util.Locale

class OperatorSessionStore(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    fun load(): StoredOperatorSessions = decodeOperatorSessions(
        encoded = preferences.getString(KEY_SESSIONS, null),
        activeId = preferences.getString(KEY_ACTIVE_SESSION, null),
    )

    fun create(
        name: String,
        nowEpochMs: Long = System.currentTimeMillis(),
        kind: OperatorJob = OperatorJob.RECORD,
    ): StoredOperatorSessions {
        val current = load()
        val displayName = name.trim()
        require(displayName.isNotEmpty()) { "Session name cannot be empty" }
        // Example: " Bay 3 Check " at 1000 ms becomes the name "Bay 3 Check", the slug
        // "bay-3-check" and the id "1000-bay-3-check". Runs of other characters collapse to one
        // dash, and leading or trailing dashes are then trimmed.
        val slug = displayName.lowercase(Locale.ROOT).replace(NON_ID_CHARACTERS, "-").trim('-')
        val session = OperatorWorkSession(
            id = "$nowEpochMs-$slug",
            name = displayName,
            createdAtEpochMs = nowEpochMs,
            kind = kind,
        )
        // The new session goes first, replaces any stored session with the same id, and becomes
        // active.
        val next = StoredOperatorSessions(listOf(session) + current.sessions.filterNot { it.id == session.id }, session.id)
        save(next)
        return next
    }

    fun select(id: String): StoredOperatorSessions {
        val current = load()
        require(current.sessions.any { it.id == id }) { "Unknown session" }
        return current.copy(activeId = id).also(::save)
    }

    fun endActive(): StoredOperatorSessions = load().copy(activeId = null).also(::save)

    fun remove(id: String): StoredOperatorSessions {
        val current = load()
        val next = StoredOperatorSessions(
            current.sessions.filterNot { it.id == id },
            current.activeId.takeUnless { it == id },
        )
        save(next)
        return next
    }

    /** Keeps only recording sessions and stores the result. */
    fun removeMaintenanceRuns(): StoredOperatorSessions = recordingOnlySessions(load()).also(::save)

    private fun save(value: StoredOperatorSessions) {
        preferences.edit()
            .putString(KEY_SESSIONS, encodeOperatorSessions(value.sessions))
            .putString(KEY_ACTIVE_SESSION, value.activeId ?: NO_ACTIVE_SESSION)
            .apply()
    }

    private companion object {
        const val PREFERENCES = "stereorx_operator_sessions"
        const val KEY_SESSIONS = "sessions_v1"
        const val KEY_ACTIVE_SESSION = "active_session_v1"
        const val NO_ACTIVE_SESSION = "__none__"
        val NON_ID_CHARACTERS = Regex("[^a-z0-9]+")
    }
}

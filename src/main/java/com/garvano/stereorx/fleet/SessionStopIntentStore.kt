/*
 * Persists stop requests in private SharedPreferences as JSON. Each request names a session, its
 * request time and the receivers it targets. begin replaces any earlier request for the same
 * session and puts the new one first. The confirm, cancel and rekey calls apply the list
 * extensions below to every stored operation, then save and return the result. isPending checks
 * each operation's pendingReceiverKeys. The decoder tolerates missing fields and returns an empty
 * list on any parse error.
 */
package com.garvano.stereorx.fleet

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

internal class SessionStopIntentStore(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    fun load(): List<SessionStopOperation> = decodeSessionStopOperations(preferences.getString(KEY_OPERATIONS, null))

    fun operation(sessionId: String?): SessionStopOperation? =
        sessionId?.let { requested -> load().firstOrNull { it.sessionId == requested } }

    fun begin(
        sessionId: String,
        receiverKeys: Collection<String>,
        nowEpochMs: Long = System.currentTimeMillis()
    ): SessionStopOperation {
        // Duplicate keys are removed first. Only receiverKey is given, so the other target fields
        // take their defaults.
        val operation = SessionStopOperation(
            sessionId = sessionId,
            requestedAtEpochMs = nowEpochMs,
            targets = receiverKeys.distinct().map { receiverKey -> SessionStopTarget(receiverKey = receiverKey) }
        )
        // For example, with stored [s1, s2], begin("s1") saves [new s1, s2]. The old s1 entry and
        // its confirmations are discarded.
        save(listOf(operation) + load().filterNot { it.sessionId == sessionId })
        return operation
    }

    /**
     * The receiver is confirmed in every operation that targets it, not only in one session.
     */
    fun confirmReceiver(receiverKey: String, nowEpochMs: Long = System.currentTimeMillis()): List<SessionStopOperation> =
        save(load().confirmSessionStops(receiverKey, nowEpochMs))

    fun cancelReceiver(receiverKey: String): List<SessionStopOperation> =
        save(load().cancelSessionStops(receiverKey))

    fun replaceReceiverKey(previousReceiverKey: String, receiverKey: String): List<SessionStopOperation> =
        save(load().rekeySessionStops(previousReceiverKey, receiverKey))

    fun isPending(receiverKey: String): Boolean =
        load().any { receiverKey in it.pendingReceiverKeys }

    private fun save(operations: List<SessionStopOperation>): List<SessionStopOperation> {
        preferences.edit().putString(KEY_OPERATIONS, encodeSessionStopOperations(operations)).apply()
        return operations
    }

    private companion object {
        const val PREFERENCES = "stereorx_session_stop_intents"
        const val KEY_OPERATIONS = "operations_v1"
    }
}

/**
 * Only unconfirmed targets get the timestamp, so repeated confirmations keep the first time.
 * Operations stay in the list even after all their targets are confirmed.
 */
fun List<SessionStopOperation>.confirmSessionStops(
    receiverKey: String,
    nowEpochMs: Long,
): List<SessionStopOperation> = map { operation ->
    operation.copy(
        targets = operation.targets.map { target ->
            if (target.receiverKey == receiverKey && target.confirmedAtEpochMs == null) {
                target.copy(confirmedAtEpochMs = nowEpochMs)
            } else {
                target
            }
        },
    )
}

/**
 * The receiver is removed from every operation, and an operation left with no targets is dropped.
 * For example, [a, b] becomes [b], and [a] disappears. An operation begun with no targets is also
 * dropped by any cancel.
 */
fun List<SessionStopOperation>.cancelSessionStops(
    receiverKey: String,
): List<SessionStopOperation> = mapNotNull { operation ->
    operation.copy(targets = operation.targets.filterNot { it.receiverKey == receiverKey })
        .takeIf { it.targets.isNotEmpty() }
}

/**
 * After renaming, distinctBy keeps the first target with each key. For example, [old confirmed at
 * t1, new unconfirmed] becomes [new confirmed at t1].
 */
fun List<SessionStopOperation>.rekeySessionStops(
    previousReceiverKey: String,
    receiverKey: String,
): List<SessionStopOperation> = map { operation ->
    operation.copy(
        targets = operation.targets
            .map { target ->
                if (target.receiverKey == previousReceiverKey) {
                    target.copy(receiverKey = receiverKey)
                } else {
                    target
                }
            }
            .distinctBy { it.receiverKey },
    )
}

fun encodeSessionStopOperations(operations: List<SessionStopOperation>): String {
    val array = JSONArray()
    operations.forEach { operation ->
        array.put(
            JSONObject().apply {
                put("session_id", operation.sessionId)
                put("requested_at", operation.requestedAtEpochMs)
                put(
                    "targets",
                    JSONArray().apply {
                        operation.targets.forEach { target ->
                            put(
                                JSONObject().apply {
                                    put("receiver_key", target.receiverKey)
                                    // confirmed_at is omitted when null, so decoding can tell "not
                                    // confirmed" apart from a stored 0.
                                    target.confirmedAtEpochMs?.let { put("confirmed_at", it) }
                                },
                            )
                        }
                    },
                )
            },
        )
    }
    return array.toString()
}

fun decodeSessionStopOperations(encoded: String?): List<SessionStopOperation> = runCatching {
    // This returns from the whole function, which is allowed because runCatching is inline.
    if (encoded == null) return emptyList()
    val array = JSONArray(encoded)
    buildList {
        for (index in 0 until array.length()) {
            val item = array.getJSONObject(index)
            // Items with a missing or blank session id are skipped.
            val sessionId = item.optString("session_id").takeIf { it.isNotBlank() } ?: continue
            // A missing targets array is treated as empty, so the operation is kept with no
            // targets.
            val targetsArray = item.optJSONArray("targets") ?: JSONArray()
            val targets = buildList {
                for (targetIndex in 0 until targetsArray.length()) {
                    val target = targetsArray.getJSONObject(targetIndex)
                    val receiverKey = target.optString("receiver_key")
                        .takeIf { it.isNotBlank() }
                        ?: continue
                    add(
                        SessionStopTarget(
                            receiverKey = receiverKey,
                            confirmedAtEpochMs = target.optLong("confirmed_at").takeIf { target.has("confirmed_at") },
                        ),
                    )
                }
            }.distinctBy { it.receiverKey }
            add(
                SessionStopOperation(
                    sessionId = sessionId,
                    requestedAtEpochMs = item.optLong("requested_at"),
                    targets = targets,
                ),
            )
        }
    }.distinctBy { it.sessionId }
}.getOrDefault(emptyList())

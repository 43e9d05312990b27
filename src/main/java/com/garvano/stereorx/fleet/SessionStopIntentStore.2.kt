package com.garvano.stereorx.fleet

import org.json.JSONArray
import org.json.JSONObject

/**
 * Stamps only targets not yet confirmed, so a repeated confirmation keeps the first time.
 * Operations are never removed here, even when every target is confirmed.
 */
fun confirmSessionStops(
    operations: List<SessionStopOperation>,
    receiverKey: String,
    nowEpochMs: Long,
): List<SessionStopOperation> = operations.map { operation ->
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
 * Drops the receiver from every operation. An operation left with no targets is removed entirely.
 */
fun cancelSessionStops(
    operations: List<SessionStopOperation>,
    receiverKey: String,
): List<SessionStopOperation> = operations.mapNotNull { operation ->
    operation.copy(targets = operation.targets.filterNot { it.receiverKey == receiverKey })
        .takeIf { it.targets.isNotEmpty() }
}

fun rekeySessionStops(
    operations: List<SessionStopOperation>,
    previousReceiverKey: String,
    receiverKey: String,
): List<SessionStopOperation> = operations.map { operation ->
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
                                    // An absent key, not null, marks a pending target; decoding
                                    // restores it through has().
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

/**
 * Any parse error, such as malformed JSON or a non-object entry, discards the whole list rather
 * than returning a partial one.
 */
fun decodeSessionStopOperations(encoded: String?): List<SessionStopOperation> = runCatching {
    if (encoded == null) return emptyList()
    val array = JSONArray(encoded)
    buildList {
        for (index in 0 until array.length()) {
            val item = array.getJSONObject(index)
            // Entries without a usable session id are skipped; later duplicates of an id are
            // dropped below.
            val sessionId = item.optString("session_id").takeIf { it.isNotBlank() } ?: continue
            // Missing targets decode as an empty list, and the operation is still kept.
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

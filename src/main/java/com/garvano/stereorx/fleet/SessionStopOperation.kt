/*
 * Tracks a session stop request and which targeted receivers still await confirmation.
 */
package com.garvano.stereorx.fleet

data class SessionStopOperation(
    val sessionId: String,
    val requestedAtEpochMs: Long,
    val targets: List<SessionStopTarget>,
) {
    /**
     * Recomputed on each access; keeps target order and drops duplicate keys.
     */
    val pendingReceiverKeys: Set<String>
        get() = targets.filter { it.confirmedAtEpochMs == null }.map { it.receiverKey }.toCollection(linkedSetOf())
}

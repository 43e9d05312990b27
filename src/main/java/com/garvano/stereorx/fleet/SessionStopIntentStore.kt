package com.garvano.stereorx.fleet

import android.content.Context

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
        val operation = SessionStopOperation(
            sessionId = sessionId,
            requestedAtEpochMs = nowEpochMs,
            targets = receiverKeys.distinct().map { receiverKey -> SessionStopTarget(receiverKey = receiverKey) }
        )
        // The new operation goes first and replaces any earlier one for the same session.
        // Operations for other sessions are kept.
        save(listOf(operation) + load().filterNot { it.sessionId == sessionId })
        return operation
    }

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

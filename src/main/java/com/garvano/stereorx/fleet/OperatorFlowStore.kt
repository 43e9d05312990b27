/*
 * Keeps one operator-flow snapshot per session id in private shared preferences, stored as a JSON
 * string and read back through decodeOperatorFlow.
 */
package com.garvano.stereorx.fleet

import android.content.Context
import android.content.SharedPreferences

internal class OperatorFlowStore(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    fun load(sessionId: String): OperatorFlowSnapshot {
        return decodeOperatorFlow(preferences.getString(key(sessionId), null))
    }

    /**
     * Because apply writes asynchronously and the same snapshot is returned, callers can save and
     * keep using the value in one expression.
     */
    fun save(sessionId: String, snapshot: OperatorFlowSnapshot): OperatorFlowSnapshot {
        preferences.edit().putString(key(sessionId), encodeOperatorFlow(snapshot)).apply()
        return snapshot
    }

    private fun key(sessionId: String): String = "flow_$sessionId"

    private companion object {
        const val PREFERENCES = "stereorx_operator_flow"
    }
}

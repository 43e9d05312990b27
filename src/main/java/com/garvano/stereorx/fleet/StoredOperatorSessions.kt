/*
 * Stored sessions plus an activeId that may be null.
 */
package com.garvano.stereorx.fleet

data class StoredOperatorSessions(
    val sessions: List<OperatorWorkSession>,
    val activeId: String?,
)

/*
 * One receiver of a stop request; a null confirmation time means it is still pending.
 */
package com.garvano.stereorx.fleet

data class SessionStopTarget(
    val receiverKey: String,
    val confirmedAtEpochMs: Long? = null,
)

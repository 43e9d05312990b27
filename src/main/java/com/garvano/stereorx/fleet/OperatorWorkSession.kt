/*
 * Holds one operator session's identity, display name, creation time and kind.
 */
package com.garvano.stereorx.fleet

data class OperatorWorkSession(
    val id: String,
    val name: String,
    val createdAtEpochMs: Long,
    val kind: OperatorJob = OperatorJob.RECORD,
)

/*
 * A user-facing problem message paired with the affected receiver area.
 */
package com.garvano.stereorx.protocol

data class ReceiverProblem(
    val area: ReceiverProblemArea,
    val message: String,
)

/*
 * Holds the condition, text and action-button settings that operator screens show for one
 * receiver.
 */
package com.garvano.stereorx.ui

data class OperatorReceiverState(
    val condition: OperatorReceiverCondition,
    val headline: String,
    val detail: String,
    val primaryAction: String,
    val actionEnabled: Boolean,
)

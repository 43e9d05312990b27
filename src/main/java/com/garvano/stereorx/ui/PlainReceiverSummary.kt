/*
 * Condition, headline and explanation text for the plain receiver summary.
 */
package com.garvano.stereorx.ui

data class PlainReceiverSummary(
    val condition: ReceiverCondition,
    val headline: String,
    val explanation: String,
)

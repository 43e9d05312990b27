/*
 * Summarizes partner routing outcomes per hat: configuredCount counts CONFIGURED hats, and pending
 * is true while any hat is WAITING or CONFIGURING.
 */
package com.garvano.stereorx.fleet

data class PartnerRoutingSnapshot(
    val code: String? = null,
    val hats: List<PartnerHatRoute> = emptyList(),
) {
    val configuredCount: Int
        get() = hats.count { it.outcome == PartnerHatOutcome.CONFIGURED }
    val pending: Boolean
        get() = hats.any {
            it.outcome == PartnerHatOutcome.WAITING ||
                it.outcome == PartnerHatOutcome.CONFIGURING
        }
}

/*
 * Pairs a hat's address and name with its routing outcome and details.
 */
package com.garvano.stereorx.fleet

data class PartnerHatRoute(
    val address: String,
    val name: String,
    val outcome: PartnerHatOutcome,
    val organizationName: String? = null,
    val error: String? = null,
)

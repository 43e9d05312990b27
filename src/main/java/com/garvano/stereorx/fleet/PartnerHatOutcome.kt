/*
 * Lists the routing states that partnerHatRoute can assign to a hat.
 */
package com.garvano.stereorx.fleet

enum class PartnerHatOutcome { WAITING, CONFIGURING, CONFIGURED, REJECTED, OFFLINE }

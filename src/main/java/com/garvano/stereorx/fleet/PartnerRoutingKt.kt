/*
 * Maps a hat's connectivity and latest upload event to a PartnerHatRoute.
 */
@file:JvmName("PartnerRoutingKt")

package com.garvano.stereorx.fleet

import com.garvano.stereorx.protocol.PartnerRouteState
import com.garvano.stereorx.protocol.UploadEvent

fun partnerHatRoute(address: String, name: String, online: Boolean, event: UploadEvent?): PartnerHatRoute =
    PartnerHatRoute(
        address = address,
        name = name,
        outcome = when {
            !online -> PartnerHatOutcome.OFFLINE
            event?.partnerState == PartnerRouteState.CONFIGURED -> PartnerHatOutcome.CONFIGURED
            event?.partnerState == PartnerRouteState.PENDING -> PartnerHatOutcome.CONFIGURING
            event?.partnerState == PartnerRouteState.REJECTED -> PartnerHatOutcome.REJECTED
            else -> PartnerHatOutcome.WAITING
        },
        organizationName = event?.organizationName,
        error = event?.error,
    )

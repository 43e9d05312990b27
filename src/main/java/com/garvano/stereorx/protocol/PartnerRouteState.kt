/*
 * Maps partner route wire strings to enum values, where fromWire returns null for null or
 * unrecognized input instead of throwing.
 */
package com.garvano.stereorx.protocol

enum class PartnerRouteState(val wireValue: String) {
    REQUIRED("required"),
    PENDING("pending"),
    CONFIGURED("configured"),
    REJECTED("rejected");

    companion object {
        fun fromWire(value: String?): PartnerRouteState? = entries.firstOrNull { it.wireValue == value }
    }
}

/*
 * Lists the OTA update states, each paired with the lowercase string used for it on the wire.
 */
package com.garvano.stereorx.protocol

enum class OtaState(val wireValue: String) {
    IDLE("idle"),
    CHECKING("checking"),
    CURRENT("current"),
    AVAILABLE("available"),
    DOWNLOADING("downloading"),
    VERIFYING("verifying"),
    STAGING("staging"),
    RESTARTING("restarting"),
    CONFIRMING("confirming"),
    COMPLETE("complete"),
    FAILED("failed"),
    ROLLING_BACK("rolling_back"),
    ROLLED_BACK("rolled_back");

    companion object {
        /**
         * Matching is exact and case-sensitive, so null or an unknown string yields null instead
         * of throwing, unlike the preview enums' decoders.
         */
        fun fromWire(value: String?): OtaState? = entries.firstOrNull { it.wireValue == value }
    }
}

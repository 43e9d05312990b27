/*
 * Counts action targets by outcome and derives completion and success from those counts.
 */
package com.garvano.stereorx.fleet

data class FleetActionProgress(
    val targetCount: Int,
    val confirmedCount: Int,
    val pendingCount: Int,
    val failedCount: Int,
) {
    /**
     * Checks only pendingCount, so targetCount and confirmedCount never affect completion.
     */
    val complete: Boolean
        get() = pendingCount == 0

    val successful: Boolean
        get() = complete && failedCount == 0
}

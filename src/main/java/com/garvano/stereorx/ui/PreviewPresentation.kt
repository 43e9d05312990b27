/*
 * Bundles what a preview shows: an optional message, a milestone count, and retry, scrim and
 * nearby-access flags.
 */
package com.garvano.stereorx.ui

data class PreviewPresentation(
    val message: String?,
    val completedMilestones: Int?,
    val canRetry: Boolean,
    val showScrim: Boolean,
    val canRequestNearbyAccess: Boolean = false
)

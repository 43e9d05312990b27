/*
 * Holds the display-ready text, condition and online flag for one numbered hat in the operator
 * screen.
 */
package com.garvano.stereorx.ui

data class OperatorHatUiState(
    val number: Int,
    val name: String,
    val receiverId: String,
    val condition: OperatorHatCondition,
    val cameraLabel: String,
    val motionLabel: String,
    val storageLabel: String,
    val durationLabel: String,
    val issue: String?,
    val online: Boolean,
)

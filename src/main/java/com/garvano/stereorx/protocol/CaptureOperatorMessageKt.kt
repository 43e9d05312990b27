/*
 * Turns a receiver error code into a sentence for the operator: four capture codes have fixed
 * text, and others go through receiverProblemForError, falling back to a generic retry message.
 */
@file:JvmName("CaptureOperatorMessageKt")

package com.garvano.stereorx.protocol

fun captureOperatorMessage(error: String): String = when (error) {
    "already_recording" -> "This hat is already recording."
    "not_recording" -> "This hat is not recording."
    "busy" -> "This hat is busy. Try again."
    "ota_in_progress" -> "Finish the receiver update before recording."
    else -> receiverProblemForError(error)?.message ?: "Recording could not start. Try again."
}

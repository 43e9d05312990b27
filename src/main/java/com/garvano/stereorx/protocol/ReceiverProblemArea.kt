/*
 * Areas a ReceiverProblem can point to, used to group messages.
 */
package com.garvano.stereorx.protocol

enum class ReceiverProblemArea {
    CAMERA,
    CALIBRATION,
    MOTION,
    RECORDING,
    RECEIVER,
}

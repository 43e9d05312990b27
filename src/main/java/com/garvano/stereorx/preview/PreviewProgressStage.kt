/*
 * Preview startup stages, each paired with its count of milestones already completed.
 */
package com.garvano.stereorx.preview

enum class PreviewProgressStage(val completedMilestones: Int) {
    RECEIVER_CONNECTION(0),
    PREVIEW_SESSION(1),
    VIDEO_CONNECTION(2),
    PREPARING_DIRECT_CONNECTION(2),
    DIRECT_CONNECTION(2),
    FIRST_FRAME(3)
}

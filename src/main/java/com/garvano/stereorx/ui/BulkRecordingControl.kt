package com.garvano.stereorx.ui

/** Label, action and state of a bulk record/stop control. */
internal data class BulkRecordingControl(
    val label: String,
    val action: BulkRecordingAction,
    val enabled: Boolean,
    val destructive: Boolean,
)

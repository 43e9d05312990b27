/*
 * Names the two operations a BulkRecordingControl can trigger: start recording or stop.
 */
package com.garvano.stereorx.ui

internal enum class BulkRecordingAction { RECORD, STOP }

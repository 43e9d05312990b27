/*
 * Names the keys that may accompany a diagnostic event. Recorders receive each key paired with a
 * value of any type, including null, and each key has a fixed snake_case wireName.
 */
package com.garvano.stereorx.diagnostics

/**
 * The key does not constrain its value's type. StereoRxBleClient, for instance, passes GATT_STATUS
 * as an Int or null and SUCCESS as a Boolean.
 */
enum class DiagnosticField(
    val wireName: String,
) {
    ACTION("action"),
    APP_BUILD("app_build"),
    APP_VERSION("app_version"),
    ATTEMPT("attempt"),
    BOND_STATE("bond_state"),
    CAPTURE_PROFILE("capture_profile"),
    CAPTURE_STATE("capture_state"),
    CHARACTERISTIC("characteristic"),
    CURRENT_GATT_OPERATION("current_gatt_operation"),
    DURATION_SECONDS("duration_seconds"),
    ELAPSED_MS("elapsed_ms"),
    FOREGROUND("foreground"),
    FRAME_SEQUENCE("frame_sequence"),
    FILE_COUNT("file_count"),
    FROM_STATE("from_state"),
    GATT_STATUS("gatt_status"),
    HEARTBEAT_AGE_MS("heartbeat_age_ms"),
    HEARTBEAT_SEQUENCE("heartbeat_sequence"),
    NEW_LINK_STATE("new_link_state"),
    PAYLOAD_BYTES("payload_bytes"),
    PHASE("phase"),
    PREVIEW_SUPPORTED("preview_supported"),
    REASON("reason"),
    RECEIVER_ADDRESS("receiver_address"),
    RECEIVER_ID("receiver_id"),
    RECEIVER_READY("receiver_ready"),
    RECORDING("recording"),
    REQUEST_ID("request_id"),
    RESULT("result"),
    SESSION_ID("session_id"),
    SUCCESS("success"),
    TO_STATE("to_state"),
    VISIBLE("visible"),
}

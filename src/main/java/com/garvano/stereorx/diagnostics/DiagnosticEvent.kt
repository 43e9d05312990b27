/*
 * Lists the kinds of diagnostic event a DiagnosticRecorder accepts, covering BLE connection, GATT,
 * heartbeat, preview, network, capture, UI and export. Each constant pairs with a fixed snake_case
 * wireName string.
 */
package com.garvano.stereorx.diagnostics

enum class DiagnosticEvent(
    val wireName: String,
) {
    APP_LIFECYCLE("app_lifecycle"),
    BLE_CONNECTION_CALLBACK("ble_connection_callback"),
    BLE_CONNECTION_STATE("ble_connection_state"),
    BLE_READINESS("ble_readiness"),
    GATT_OPERATION("gatt_operation"),
    HEARTBEAT_WATCHDOG("heartbeat_watchdog"),
    PREVIEW_LIFECYCLE("preview_lifecycle"),
    PREVIEW_STATE("preview_state"),
    PREVIEW_FAILURE("preview_failure"),
    LOCAL_NETWORK("local_network"),
    LAN_CONTROL("lan_control"),
    CAPTURE_COMMAND("capture_command"),
    CAPTURE_STATE("capture_state"),
    UI_DESTINATION("ui_destination"),
    DIAGNOSTICS_EXPORT("diagnostics_export"),
}

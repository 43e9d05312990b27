/*
 * OTA command kinds, each with the command string sent to the receiver.
 */
package com.garvano.stereorx.protocol

enum class OtaCommandKind(val wireValue: String) {
    CHECK("check_update"),
    UPDATE("start_update"),
}

/*
 * Wraps a recorder so each event also carries this receiver's address and id, added after the
 * caller's fields.
 */
package com.garvano.stereorx.diagnostics

internal fun DiagnosticRecorder.forReceiver(
    address: String,
    receiverId: String?,
) = DiagnosticRecorder { event, fields ->
    record(
        event,
        *fields,
        DiagnosticField.RECEIVER_ADDRESS to address,
        DiagnosticField.RECEIVER_ID to receiverId,
    )
}

/*
 * A recorder that discards every event and its fields.
 */
package com.garvano.stereorx.diagnostics

object NoOpDiagnosticRecorder : DiagnosticRecorder {
    override fun record(
        event: DiagnosticEvent,
        vararg fields: Pair<DiagnosticField, Any?>,
    ) {
        // Intentionally empty.
    }
}

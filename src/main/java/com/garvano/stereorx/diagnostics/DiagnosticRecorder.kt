/*
 * A single-method event sink; as a fun interface, it can be a lambda.
 */
package com.garvano.stereorx.diagnostics

fun interface DiagnosticRecorder {
    fun record(
        event: DiagnosticEvent,
        vararg fields: Pair<DiagnosticField, Any?>,
    )
}

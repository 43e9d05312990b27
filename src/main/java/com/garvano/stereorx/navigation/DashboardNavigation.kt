/*
 * Holds the current dashboard destination as an observable StateFlow starting at HOME and logs
 * each real change as a diagnostic event. Both user selection and the receiver-forgotten reset go
 * through the same compare-then-set path, and they differ only in the recorded reason.
 */
package com.garvano.stereorx.navigation

import com.garvano.stereorx.diagnostics.DiagnosticEvent
import com.garvano.stereorx.diagnostics.DiagnosticField
import com.garvano.stereorx.diagnostics.DiagnosticRecorder

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class DashboardNavigation(private val diagnostics: DiagnosticRecorder) {
    private val _destination = MutableStateFlow(DashboardDestination.HOME)
    val destination: StateFlow<DashboardDestination> = _destination.asStateFlow()

    fun select(destination: DashboardDestination) {
        val previous = _destination.value
        // Reselecting the current destination changes nothing and records no diagnostic, so
        // repeated taps do not flood the log.
        if (previous == destination) return
        _destination.value = destination
        diagnostics.record(
            DiagnosticEvent.UI_DESTINATION,
            DiagnosticField.FROM_STATE to previous,
            DiagnosticField.TO_STATE to destination,
            DiagnosticField.REASON to "user_navigation"
        )
    }

    /**
     * Forces the dashboard back to HOME; if it is already there, nothing is emitted or recorded.
     */
    fun receiverForgotten() {
        val previous = _destination.value
        if (previous == DashboardDestination.HOME) return
        _destination.value = DashboardDestination.HOME
        diagnostics.record(
            DiagnosticEvent.UI_DESTINATION,
            DiagnosticField.FROM_STATE to previous,
            DiagnosticField.TO_STATE to DashboardDestination.HOME,
            DiagnosticField.REASON to "receiver_forgotten"
        )
    }
}

package com.garvano.stereorx

import com.garvano.stereorx.diagnostics.DiagnosticEvent
import com.garvano.stereorx.diagnostics.DiagnosticField
import com.garvano.stereorx.protocol.WifiSnapshot
import kotlinx.coroutines.flow.FlowCollector

internal class LanAddressCollector(private val controller: ReceiverController) :
    FlowCollector<WifiSnapshot> {
    override suspend fun emit(snapshot: WifiSnapshot) {
        // A snapshot without connection info leaves the endpoint unchanged.
        val connection = snapshot.connection ?: return
        val current = controller._lanReceiverIp.value
        val next = when {
            // If the device reports connected but the IP is blank, or the flag is null, the
            // current address is kept.
            connection.connected == true && !connection.ip.isNullOrBlank() -> connection.ip
            connection.connected == false -> null
            else -> current
        }
        // Diagnostics and readiness fire only when the address actually changes.
        if (next != current) {
            controller._lanReceiverIp.value = next
            controller.diagnostics.record(DiagnosticEvent.LAN_CONTROL, DiagnosticField.ACTION to if (next == null) "endpoint_cleared" else "endpoint_ready")
            if (next != null && controller.appForeground) controller.onApplicationReady()
        }
    }
}

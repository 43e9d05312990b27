package com.garvano.stereorx

import com.garvano.stereorx.protocol.OtaEvent
import com.garvano.stereorx.protocol.OtaSnapshot
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class OtaEventCollector(
    private val previousCommand: Ref.ObjectRef<OtaEvent?>,
    private val controller: ReceiverController,
    private val previousState: Ref.ObjectRef<OtaEvent?>,
) : FlowCollector<OtaSnapshot> {
    override suspend fun emit(snapshot: OtaSnapshot) {
        // The command result and the state are deduplicated separately. A change to null clears
        // the memory without ingesting anything.
        if (snapshot.lastCommandResult != previousCommand.element) {
            previousCommand.element = snapshot.lastCommandResult
            snapshot.lastCommandResult?.let { controller.otaTracker.ingest(it) }
        }
        if (snapshot.state != previousState.element) {
            previousState.element = snapshot.state
            snapshot.state?.let { controller.otaTracker.ingest(it) }
        }
        controller.publishOtaState()
        // The timeout is kept only while an OTA command is still pending.
        if (!controller._otaCommandState.value.isPending) controller.otaTimeoutJob?.cancel()
    }
}

package com.garvano.stereorx

import com.garvano.stereorx.protocol.CaptureEvent
import com.garvano.stereorx.protocol.CaptureSnapshot
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class CaptureEventCollector(
    private val previousCommand: Ref.ObjectRef<CaptureEvent?>,
    private val previousState: Ref.ObjectRef<CaptureEvent?>,
    private val controller: ReceiverController,
) : FlowCollector<CaptureSnapshot> {
    override suspend fun emit(snapshot: CaptureSnapshot) {
        // A result is forwarded only when it differs from the one last seen. A repeated snapshot
        // is therefore not ingested twice.
        if (snapshot.lastCommandResult != previousCommand.element) {
            previousCommand.element = snapshot.lastCommandResult
            // A null result updates the memory but ingests nothing.
            snapshot.lastCommandResult?.let { controller.ingestCaptureEvent(it, "ble") }
        }
        if (snapshot.state != previousState.element) {
            previousState.element = snapshot.state
            snapshot.state?.let { controller.ingestCaptureEvent(it, "ble") }
        }
        controller.publishCaptureState()
        // The timeout is cancelled only once the tracker holds no pending capture.
        if (controller.captureTracker.pending == null) controller.captureTimeoutJob?.cancel()
    }
}

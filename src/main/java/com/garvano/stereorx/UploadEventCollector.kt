package com.garvano.stereorx

import com.garvano.stereorx.protocol.UploadEvent
import com.garvano.stereorx.protocol.UploadSnapshot
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class UploadEventCollector(
    private val previousCommand: Ref.ObjectRef<UploadEvent?>,
    private val controller: ReceiverController,
    private val previousState: Ref.ObjectRef<UploadEvent?>,
) : FlowCollector<UploadSnapshot> {
    override suspend fun emit(snapshot: UploadSnapshot) {
        // The command result and the state are deduplicated separately. A change to null clears
        // the memory without ingesting anything.
        if (snapshot.lastCommandResult != previousCommand.element) {
            previousCommand.element = snapshot.lastCommandResult
            snapshot.lastCommandResult?.let { controller.uploadTracker.ingest(it) }
        }
        if (snapshot.state != previousState.element) {
            previousState.element = snapshot.state
            snapshot.state?.let { controller.uploadTracker.ingest(it) }
        }
        controller.publishUploadState()
        // The timeout is kept only while an upload command is still pending.
        if (!controller._uploadCommandState.value.isPending) controller.uploadTimeoutJob?.cancel()
    }
}

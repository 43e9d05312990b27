package com.garvano.stereorx

import com.garvano.stereorx.protocol.PreviewEvent
import kotlinx.coroutines.flow.FlowCollector

internal class PreviewEventCollector(private val controller: ReceiverController) :
    FlowCollector<PreviewEvent?> {
    override suspend fun emit(event: PreviewEvent?) {
        // Null events are dropped, so the coordinator receives only actual events.
        event?.let { controller.previewCoordinator.ingest(it) }
    }
}

package com.garvano.stereorx

import com.garvano.stereorx.preview.PreviewCoordinator
import com.garvano.stereorx.protocol.PreviewEvent
import kotlinx.coroutines.flow.FlowCollector

/**
 * Unlike PreviewEventCollector, this takes non-null events and forwards each one unfiltered.
 */
private class PreviewCoordinatorIngestCollector(private val coordinator: PreviewCoordinator) :
    FlowCollector<PreviewEvent> {
    override suspend fun emit(event: PreviewEvent) {
        coordinator.ingest(event)
    }
}

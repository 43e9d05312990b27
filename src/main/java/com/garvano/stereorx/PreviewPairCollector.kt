package com.garvano.stereorx

import kotlinx.coroutines.flow.FlowCollector

private class PreviewPairCollector(
    private val controller: ReceiverController,
) : FlowCollector<Pair<Boolean, Boolean>> {
    override suspend fun emit(pair: Pair<Boolean, Boolean>) {
        // The first value is ready and the second is supported, in the order PreviewStateCombiner
        // returns them.
        val (ready, supported) = pair
        controller.previewCoordinator.updateReceiver(ready, supported)
    }
}

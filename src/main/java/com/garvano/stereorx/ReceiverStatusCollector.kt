package com.garvano.stereorx

import com.garvano.stereorx.protocol.ReceiverStatus
import kotlinx.coroutines.flow.FlowCollector

private class ReceiverStatusCollector(
    private val controller: ReceiverController,
) : FlowCollector<ReceiverStatus?> {
    override suspend fun emit(status: ReceiverStatus?) {
        // A null status is ignored while a LAN endpoint exists, so the last published status
        // stays.
        if (status != null || controller._lanReceiverIp.value == null) {
            controller.publishReceiverStatus(status)
        }
    }
}

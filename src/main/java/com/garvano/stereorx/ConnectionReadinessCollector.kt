package com.garvano.stereorx

import com.garvano.stereorx.ble.BleConnectionState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class ConnectionReadinessCollector(
    private val wasReady: Ref.BooleanRef,
    private val controller: ReceiverController,
) : FlowCollector<BleConnectionState> {
    override suspend fun emit(state: BleConnectionState) {
        val ready = state == BleConnectionState.READY
        // This fires only on the transition into READY, and only while the app is in the
        // foreground.
        if (ready && !wasReady.element && controller.appForeground) controller.onApplicationReady()
        // Refresh stops only when BLE is not ready and no LAN endpoint exists.
        if (!ready && controller._lanReceiverIp.value == null) {
            controller.truthRefreshJob?.cancel()
            controller.truthRefreshJob = null
        }
        wasReady.element = ready
    }
}

package com.garvano.stereorx.preview

import com.garvano.stereorx.protocol.PreviewTransport
import kotlin.jvm.internal.Ref

private class NativeStreamEventHandler(
    private val coordinator: PreviewCoordinator,
    private val expectedSession: PreviewSession,
    private val endpointReached: Ref.BooleanRef,
    private val consecutiveFailures: Ref.IntRef,
) : (NativePreviewEvent) -> Unit {
    override fun invoke(event: NativePreviewEvent) {
        // Events from a stopped preview or an older session are dropped, so late native callbacks
        // cannot alter current state.
        if (!coordinator.active || coordinator.session != expectedSession) return
        when (event) {
            NativePreviewEvent.Connected -> {
                endpointReached.element = true
                coordinator.publishFirstFrameWaitIfLoading("native_preview_endpoint_ready")
            }
            is NativePreviewEvent.FirstFrameRendered -> {
                endpointReached.element = true
                consecutiveFailures.element = 0
                val frame = PreviewFrame(
                    sequence = event.sequence,
                    captureNs = event.captureNs,
                    jpeg = ByteArray(0),
                    transport = PreviewTransport.H265,
                )
                coordinator.lastFrame = frame
                // A rendered frame proves the route works, so recovery and fallback counters
                // restart at zero.
                coordinator.sessionRecoveryAttempts = 0
                coordinator.directFallbackAttempts = 0
                coordinator.publishState(PreviewUiState.Live(frame), "native_frame_rendered")
            }
            else -> Unit
        }
    }
}

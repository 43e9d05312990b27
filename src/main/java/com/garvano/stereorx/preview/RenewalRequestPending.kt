package com.garvano.stereorx.preview

private class RenewalRequestPending(
    private val coordinator: PreviewCoordinator,
    private val requestId: Int,
) : () -> Boolean {
    /**
     * True only while this renewal id is still listed as pending.
     */
    override fun invoke(): Boolean = coordinator.pendingSessionRequests.contains(requestId)
}

package com.garvano.stereorx.preview

private class NewSessionRequestPending(
    private val coordinator: PreviewCoordinator,
    private val requestId: Int,
) : () -> Boolean {
    /**
     * True only while this session request id remains pending.
     */
    override fun invoke(): Boolean = coordinator.pendingSessionRequests.contains(requestId)
}

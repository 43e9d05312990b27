package com.garvano.stereorx.preview

private class DirectRouteRequestCurrent(
    private val coordinator: PreviewCoordinator,
    private val requestId: Int,
) : () -> Boolean {
    /**
     * False once a newer direct request has replaced this id.
     */
    override fun invoke(): Boolean = coordinator.currentDirectRequestId == requestId
}

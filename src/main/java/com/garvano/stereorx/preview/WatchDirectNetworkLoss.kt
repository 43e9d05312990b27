package com.garvano.stereorx.preview

import kotlinx.coroutines.flow.first

private suspend fun watchDirectNetworkLoss(lease: PreviewNetworkLease, coordinator: PreviewCoordinator) {
    // Suspends until the lease first emits true; false values are skipped.
    lease.lost.first { it }
    // Ignore the loss if preview stopped or a different lease is now current.
    if (!coordinator.active || coordinator.directLease !== lease) return
    coordinator.networkLossJob = null
    coordinator.releaseDirectNetwork("direct_network_lost")
    coordinator.recordFailure("direct_network_lost")
    coordinator.recoverSessionOrBecomeUnavailable()
}

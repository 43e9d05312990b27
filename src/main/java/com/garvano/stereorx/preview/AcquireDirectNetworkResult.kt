package com.garvano.stereorx.preview

/**
 * Delegates to the coordinator's acquirer and passes the offer through unchanged.
 */
suspend fun acquireDirectNetworkResult(coordinator: PreviewCoordinator, offer: DirectPreviewNetworkOffer): DirectNetworkAcquisition =
    coordinator.directNetworkAcquirer.acquire(offer)

/*
 * Reports direct networking as unsupported and answers every acquire with Unsupported, ignoring
 * the offer and returning at once.
 */
package com.garvano.stereorx.preview

internal object UnsupportedDirectPreviewNetworkAcquirer : DirectPreviewNetworkAcquirer {
    override val supported: Boolean = false

    override suspend fun acquire(offer: DirectPreviewNetworkOffer): DirectNetworkAcquisition =
        DirectNetworkAcquisition.Unsupported
}

/*
 * Requests the offer's network, reports to a listener, and returns a closeable handle.
 */
package com.garvano.stereorx.preview

interface LocalNetworkRequestRegistrar {
    fun request(
        offer: DirectPreviewNetworkOffer,
        listener: LocalNetworkRequestListener,
    ): AutoCloseable
}

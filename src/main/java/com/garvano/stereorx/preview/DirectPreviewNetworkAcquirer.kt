/*
 * A contract for getting a direct preview network from an offer, with a flag saying whether it is
 * supported.
 */
package com.garvano.stereorx.preview

interface DirectPreviewNetworkAcquirer {
    val supported: Boolean
    suspend fun acquire(offer: DirectPreviewNetworkOffer): DirectNetworkAcquisition
}

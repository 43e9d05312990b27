/*
 * Callbacks for a local network request, where availability supplies a connection factory.
 */
package com.garvano.stereorx.preview

interface LocalNetworkRequestListener {
    fun onAvailable(connectionFactory: PreviewConnectionFactory)
    fun onUnavailable()
    fun onLost()
}

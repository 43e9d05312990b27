/*
 * Connection details for one preview session; init rejects a blank host or token, a port outside
 * 1..65535 and non-positive dimensions.
 */
package com.garvano.stereorx.preview

import com.garvano.stereorx.protocol.PreviewTransport

data class PreviewSession(
    val ip: String,
    val port: Int,
    val token: String,
    val connectionFactory: PreviewConnectionFactory? = null,
    val transport: PreviewTransport = PreviewTransport.JPEG,
    val width: Int = 640,
    val height: Int = 180
) {
    init {
        require(ip.isNotBlank()) { "preview host is required" }
        require(port in 1..65_535) { "preview port is invalid" }
        require(token.isNotBlank()) { "preview token is required" }
        require(width > 0 && height > 0) { "preview dimensions are invalid" }
    }
}

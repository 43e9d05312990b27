/*
 * Synchronous seam that executes one request and returns undecoded reply bytes.
 */
package com.garvano.stereorx.network

interface LanControlTransport {
    fun execute(request: LanControlRequest): ByteArray
}

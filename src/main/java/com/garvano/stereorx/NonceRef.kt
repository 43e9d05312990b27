/*
 * Adapts RequestNonceGenerator to a plain () -> Int; every call returns generator.next().
 */
package com.garvano.stereorx

import com.garvano.stereorx.protocol.RequestNonceGenerator

internal class NonceRef(private val generator: RequestNonceGenerator) : () -> Int {
    override fun invoke() = generator.next()
}

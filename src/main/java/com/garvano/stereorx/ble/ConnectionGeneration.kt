/*
 * Numbers connection attempts so that callbacks carrying an older number can be recognised and
 * ignored.
 */
package com.garvano.stereorx.ble

internal class ConnectionGeneration {
    private var current = 0L

    fun next(): Long {
        current += 1
        return current
    }

    /**
     * Moves the counter without handing out a value, so no outstanding token matches any more.
     */
    fun invalidate() {
        current += 1
    }

    fun accepts(generation: Long): Boolean = generation == current
}

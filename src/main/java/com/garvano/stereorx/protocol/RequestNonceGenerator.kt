package com.garvano.stereorx.protocol

import java.security.SecureRandom
import kotlin.collections.ArrayDeque

/** Produces nonzero 32-bit request correlators, avoiding reuse of the last
 *  [MAX_RECENT] values it handed out. */
class RequestNonceGenerator(
    private val random: SecureRandom = SecureRandom(),
) {
    private val recent = ArrayDeque<Int>()

    @Synchronized
    fun next(): Int {
        while (true) {
            // nextInt yields 0 to MAX_VALUE-2, so adding one gives 1 to MAX_VALUE-1, never zero or
            // negative.
            val candidate = random.nextInt(Int.MAX_VALUE - 1) + 1
            if (candidate !in recent) {
                recent.addLast(candidate)
                // Only the last 64 values are excluded; older ones may repeat.
                while (recent.size > MAX_RECENT) recent.removeFirst()
                return candidate
            }
        }
    }

    private companion object { const val MAX_RECENT = 64 }
}

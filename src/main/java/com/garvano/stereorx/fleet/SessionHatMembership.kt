/*
 * Immutable pairing of a session with a receiver, compared by value.
 */
package com.garvano.stereorx.fleet

internal data class SessionHatMembership(
    val sessionId: String,
    val receiverKey: String
)

/*
 * A closeable lease exposing a connection factory and an observable lost flag.
 */
package com.garvano.stereorx.preview

import kotlinx.coroutines.flow.StateFlow

interface PreviewNetworkLease : AutoCloseable {
    val connectionFactory: PreviewConnectionFactory
    val lost: StateFlow<Boolean>
}

/*
 * The timeout in milliseconds that is passed to the system network request.
 */
package com.garvano.stereorx.preview

internal const val DIRECT_NETWORK_ACQUISITION_TIMEOUT_MS = 60_000L

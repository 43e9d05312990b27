/*
 * A receiver kept by the store, keyed by address, with an optional name.
 */
package com.garvano.stereorx.fleet

data class RememberedReceiver(
    val address: String,
    val name: String?,
)

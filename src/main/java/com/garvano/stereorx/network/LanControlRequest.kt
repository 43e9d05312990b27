/*
 * One control call's target address, verb, path and optional body.
 */
package com.garvano.stereorx.network

data class LanControlRequest(
    val receiverIp: String,
    val method: String,
    val path: String,
    val body: ByteArray? = null,
)

/*
 * One stream payload, with the sequence and capture time read before it.
 */
package com.garvano.stereorx.preview

data class H265AccessUnit(
    val sequence: Long,
    val captureNs: Long,
    val payload: ByteArray,
)

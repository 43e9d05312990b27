/*
 * One preview frame; the coordinator builds H265 frames with an empty jpeg array.
 */
package com.garvano.stereorx.preview

import com.garvano.stereorx.protocol.PreviewTransport

data class PreviewFrame(
    val sequence: Long,
    val captureNs: Long?,
    val jpeg: ByteArray,
    val transport: PreviewTransport = PreviewTransport.JPEG,
)

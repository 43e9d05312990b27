/*
 * Receiver capability constants; PREVIEW is the only one defined.
 */
package com.garvano.stereorx.protocol

object ReceiverCapabilities {
    const val PREVIEW: Long = 1
}

package com.garvano.stereorx.ui

import androidx.compose.ui.graphics.ImageBitmap

/** A decoded frame bitmap and its sequence number. */
internal data class DecodedFrame(val sequence: Long, val bitmap: ImageBitmap)

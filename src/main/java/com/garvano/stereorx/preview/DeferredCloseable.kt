package com.garvano.stereorx.preview

/** Allows a callback to finish before the underlying registration handle has been returned. */
internal class DeferredCloseable : AutoCloseable {
    private var delegate: AutoCloseable? = null
    private var closed = false

    /**
     * A second handle, or one attached after close, is closed at once so none is leaked.
     */
    @Synchronized
    fun attach(value: AutoCloseable) {
        if (delegate != null) {
            value.close()
            return
        }
        if (closed) {
            value.close()
        } else {
            delegate = value
        }
    }

    @Synchronized
    override fun close() {
        // Repeated close calls do nothing.
        if (closed) return
        closed = true
        delegate?.close()
        delegate = null
    }
}

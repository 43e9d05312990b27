package com.garvano.stereorx.ble

/** Default completion callback; ignores whether the operation started. */
private object NoopQueuedOperation : (Boolean) -> Unit {
        /**
         * Used where no follow-up is needed; a failed start goes unreported.
         */
        override fun invoke(started: Boolean) = Unit
    }

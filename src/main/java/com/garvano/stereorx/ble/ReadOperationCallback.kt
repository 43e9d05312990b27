package com.garvano.stereorx.ble

/** Default read completion callback; ignores whether the read started. */
private object ReadOperationCallback : (Boolean) -> Unit {
        /**
         * Nothing happens on completion; a read that failed to start goes unreported.
         */
        override fun invoke(started: Boolean) = Unit
    }

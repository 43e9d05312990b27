/*
 * Serves wherever a () -> Unit callback is required but nothing should happen.
 */
package com.garvano.stereorx.ui

/**
 * Does nothing when invoked. Stateless, so one shared instance serves.
 */
internal object SessionsSheetUpdatingNoOp : () -> Unit {
    override fun invoke() = Unit
}

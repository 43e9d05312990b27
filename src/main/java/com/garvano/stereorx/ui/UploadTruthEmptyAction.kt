/*
 * Do-nothing callback for upload controls that have no action.
 */
package com.garvano.stereorx.ui

internal object UploadTruthEmptyAction : () -> Unit {
    override fun invoke() = Unit
}

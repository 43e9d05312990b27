/*
 * Binds the create callback to one fixed string so it can be run later without arguments.
 */
package com.garvano.stereorx.ui

internal class CreateSessionAction(
    private val onCreate: (String) -> Unit,
    private val cleaned: String,
) : () -> Unit {
    override fun invoke() = onCreate(cleaned)
}

/*
 * Supplies false each time it is invoked, for use as a Boolean default.
 */
package com.garvano.stereorx.ui

internal object ThemeLocalStereoDarkDefault : () -> Boolean {
    override fun invoke(): Boolean = false
}

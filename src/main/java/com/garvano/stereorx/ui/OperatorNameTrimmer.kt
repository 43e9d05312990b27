/*
 * Maps an operator work session to its name with surrounding whitespace removed.
 */
package com.garvano.stereorx.ui

import com.garvano.stereorx.fleet.OperatorWorkSession

/** Trims the session's operator name. */
internal object OperatorNameTrimmer : (OperatorWorkSession) -> String {
    /**
     * A name made only of whitespace becomes an empty string.
     */
    override fun invoke(session: OperatorWorkSession): String = session.name.trim()
}

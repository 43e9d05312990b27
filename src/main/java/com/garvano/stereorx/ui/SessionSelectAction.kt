/*
 * Binds the select callback to one work session, so a tap selects it.
 */
package com.garvano.stereorx.ui

import com.garvano.stereorx.fleet.OperatorWorkSession

internal class SessionSelectAction(
    private val onSelect: (OperatorWorkSession) -> Unit,
    private val session: OperatorWorkSession,
) : () -> Unit {
    override fun invoke() = onSelect(session)
}

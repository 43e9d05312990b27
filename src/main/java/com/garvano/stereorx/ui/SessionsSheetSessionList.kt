/*
 * Renders one SessionRow per session in the upload snapshot, in list order.
 */
package com.garvano.stereorx.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.garvano.stereorx.protocol.UploadSnapshot

@Composable
internal fun ColumnScope.SessionsSheetSessionList(upload: State<UploadSnapshot>) {
    upload.value.sessions.forEachIndexed { index, session ->
        SessionRow(session)
        // Dividers go only between rows, so there is none after the last row and none at all for
        // zero or one session.
        if (index < upload.value.sessions.lastIndex) CardDivider()
    }
}

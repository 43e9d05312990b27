/*
 * Fills a row slot with a small spinner while the upload snapshot reports a listing in progress.
 * Otherwise it shows a refresh icon that asks the controller to list sessions.
 */
package com.garvano.stereorx.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garvano.stereorx.ReceiverController
import com.garvano.stereorx.protocol.UploadSnapshot

@Composable
internal fun RowScope.SessionsSheetRefreshSlot(
    controller: ReceiverController,
    upload: State<UploadSnapshot>,
) {
    // Reading upload.value here makes the slot recompose when the snapshot changes. While the
    // spinner shows there is no click target, so this slot cannot start a second listing.
    if (upload.value.listing) {
        InlineSpinner(size = 16.dp)
    } else {
        Icon(
            Icons.Filled.Refresh,
            contentDescription = "Refresh sessions from receiver",
            tint = Ink,
            modifier = Modifier
                .size(18.dp)
                .clickable(onClick = controller::listSessions),
        )
    }
}

/*
 * Re-exposes composable titles, texts and button labels under one object; each property holds the
 * lambda read from another object's content field when this object is initialized.
 */
package com.garvano.stereorx.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

@Suppress("unused")
internal object ReceiverDashboardComposables {
  internal val profileDialogTitle: @Composable () -> Unit = ProfileDialogTitle.content

  internal val profileDialogText: @Composable () -> Unit = ProfileDialogText.content

  /**
   * The RowScope receiver matches the content slot type of Material3 buttons, so these labels can
   * be passed to them directly.
   */
  internal val outdoorButtonLabel: @Composable RowScope.() -> Unit = OutdoorButtonLabel.content

  internal val indoorButtonLabel: @Composable RowScope.() -> Unit = IndoorButtonLabel.content

  internal val cancelButtonLabel: @Composable RowScope.() -> Unit = CancelButtonLabel.content

  internal val exposureConfirmationNote: @Composable () -> Unit = ExposureConfirmationNote.content

  internal val dismissButtonLabel: @Composable RowScope.() -> Unit = DismissButtonLabel.content
}

package com.garvano.stereorx.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

@Suppress("unused")
internal object ReceiverDashboardComposables {
  /**
   * Each field must keep its source's type. RowScope ones only fit row slots like button content,
   * and plain ones fit any slot.
   */
  internal val lambda_1: @Composable () -> Unit = ReceiverDashboardLambda1.content

  internal val lambda_2: @Composable () -> Unit = ReceiverDashboardLambda2.content

  internal val lambda_3: @Composable RowScope.() -> Unit = ReceiverDashboardLambda3.content

  internal val lambda_4: @Composable RowScope.() -> Unit = ReceiverDashboardLambda4.content

  internal val lambda_5: @Composable RowScope.() -> Unit = ReceiverDashboardLambda5.content

  internal val lambda_7: @Composable () -> Unit = ReceiverDashboardLambda7.content

  internal val lambda_8: @Composable RowScope.() -> Unit = ReceiverDashboardLambda8.content
}

/*
 * Holds three named Dp sizes, sm, md and lg, as shared constants.
 */
package com.garvano.stereorx.ui

import androidx.compose.ui.unit.Dp

object Radius {
  val sm: Dp = Dp(0f)
  val md: Dp = Dp(0f)
  val lg: Dp = Dp(0f)
}

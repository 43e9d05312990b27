package com.garvano.stereorx.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * Each val is created once with the object, so repeat reads return the same lambda.
 */
@Suppress("unused")
internal object StereoOpsDashboardComposables {
  /**
   * Bold recordingRed sets this stopping action apart from the ink Keep recording label.
   */
  internal val stopAndSaveButtonLabel: @Composable RowScope.() -> Unit = @Composable {
    // Text: Stop and save
    Text(
      "Stop and save",
      color = RecordingRed,
      fontWeight = FontWeight.Bold,
    )
  }

  internal val keepRecordingButtonLabel: @Composable RowScope.() -> Unit = @Composable {
    // Text: Keep recording
    Text(
      "Keep recording",
      color = Ink,
    )
  }

  /**
   * Title and body slots take no receiver. Button labels take RowScope.
   */
  internal val stopEveryRecordingTitle: @Composable () -> Unit = @Composable {
    // Text: Stop every recording?
    Text(
      "Stop every recording?",
      fontWeight = FontWeight.Bold,
    )
  }

  internal val keepHatsPoweredText: @Composable () -> Unit = @Composable {
    // Text: Keep every hat powered on while it saves.
    Text(
      "Keep every hat powered on while it saves.",
      color = Muted,
    )
  }

  /**
   * Bold ink rather than red, since this label only acknowledges.
   */
  internal val gotItButtonLabel: @Composable RowScope.() -> Unit = @Composable {
    // Text: Got it
    Text(
      "Got it",
      color = Ink,
      fontWeight = FontWeight.Bold,
    )
  }

  internal val finishRecordingFirstTitle: @Composable () -> Unit = @Composable {
    // Text: Finish the recording first
    Text(
      "Finish the recording first",
      fontWeight = FontWeight.Bold,
    )
  }

  internal val finishRecordingFirstText: @Composable () -> Unit = @Composable {
    // Text: Stop and save the hats before checking for receiver updates.
    Text(
      "Stop and save the hats before checking for receiver updates.",
      color = Muted,
    )
  }
}

/*
 * Turns byte counts, upload status, durations and epoch milliseconds into display strings, and
 * draws a transfer progress block from them. TransferProgress derives one 0 to 1 fraction from
 * sent and total. That fraction feeds both the bar and the fallback percent label. It passes sent,
 * total and rate through formatFileSize and the remaining time through formatEta.
 */
package com.garvano.stereorx.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Uses decimal 1000-based steps, so 1_500_000 first becomes 1500.0 KB and then, after one loop
 * pass, prints "1.5 MB".
 */
internal fun formatFileSize(bytes: Long): String {
    if (bytes < 1_000) return "$bytes bytes"
    var value = bytes / 1_000.0
    val units = listOf("KB", "MB", "GB", "TB")
    var index = 0
    // Stopping at the last unit keeps sizes beyond TB in TB, such as "2500.0 TB", rather than
    // indexing past the list.
    while (value >= 1_000 && index < units.lastIndex) {
        value /= 1_000.0
        index += 1
    }
    // Locale.US keeps the decimal separator a dot whatever the device locale is.
    return String.format(Locale.US, "%.1f %s", value, units[index])
}

/**
 * A positive percent wins over the byte count; when both are null or zero, the fallback text is
 * returned.
 */
internal fun formatUploadProgress(percent: Int?, sent: Long?): String {
    if (percent != null && percent > 0) {
        return "Uploading $percent%"
    }
    if (sent != null && sent > 0) {
        return "Uploading · ${formatFileSize(sent)} sent"
    }
    return "Starting upload"
}

/**
 * Zero remainders are dropped, and seconds vanish once hours appear, so 3725 gives 62 minutes and
 * then "1h 2m".
 */
internal fun formatEta(seconds: Int): String {
    if (seconds < 60) return "${seconds}s"
    val minutes = seconds / 60
    val remainingSeconds = seconds % 60

    if (minutes < 60) {
        return if (remainingSeconds == 0) "${minutes}m" else "${minutes}m ${remainingSeconds}s"
    }

    val hours = minutes / 60
    val remainingMinutes = minutes % 60
    return if (remainingMinutes == 0) "${hours}h" else "${hours}h ${remainingMinutes}m"
}

internal fun formatUtcTimestamp(unixMs: Long): String =
    utcFormatter.format(Instant.ofEpochMilli(unixMs))

/**
 * The zone is fixed to UTC, so the output does not depend on the device's time zone.
 */
private val utcFormatter: DateTimeFormatter =
    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss 'UTC'", Locale.US)
        .withZone(ZoneOffset.UTC)

@Composable
internal fun TransferProgress(
    sent: Long,
    total: Long,
    percent: Int?,
    etaSeconds: Int?,
    rateBps: Long?,
    modifier: Modifier = Modifier
) {
    // A total of zero or less yields 0 instead of dividing by zero, and clamping keeps the bar
    // full if sent exceeds total.
    val fraction = if (total > 0) (sent.toDouble() / total.toDouble()).coerceIn(0.0, 1.0) else 0.0
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(7.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Bottom
        ) {
            // The caller's percent is preferred; otherwise the fraction is truncated, so 0.999
            // shows "99%".
            Text(
                text = "${percent ?: (fraction * 100).toInt()}%",
                color = Ink,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold
            )
            // The weighted spacer takes the free width, pushing the ETA text to the right edge.
            Spacer(Modifier.weight(1f))
            if (etaSeconds != null) {
                Text(
                    text = "Estimated ${formatEta(etaSeconds)} remaining",
                    color = Muted,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium
                )
            }
        }
        LinearProgressIndicator(
            progress = { fraction.toFloat() },
            modifier = Modifier
                .fillMaxWidth()
                .height(4.dp),
            color = Ink,
            trackColor = Track,
            gapSize = 0.dp,
            // No stop indicator is drawn at the end of the track.
            drawStopIndicator = {}
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top
        ) {
            Text(
                text = "${formatFileSize(sent)} of ${formatFileSize(total)}",
                color = Muted,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium
            )
            Spacer(Modifier.weight(1f))
            if (rateBps != null) {
                Text(
                    text = "${formatFileSize(rateBps)}/s",
                    color = Muted,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium
                )
            }
        }
    }
}

/*
 * Draws the app's flat, square-cornered building blocks: a title bar, a status card for a receiver
 * summary, a tappable link row and a three-tab bottom bar. Colours such as Ink, Muted and Accent
 * come from elsewhere in this package and are shared by every piece. None of these functions keeps
 * state. Selection and taps are passed in from the caller and reported back through callbacks, so
 * the caller must pass the new selected value for the bottom bar's highlight to change.
 */
package com.garvano.stereorx.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.RadioButtonChecked
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvano.stereorx.navigation.DashboardDestination

@Composable
fun PlainTopBar(
    title: String,
    subtitle: String? = null,
    trailing: @Composable RowScope.() -> Unit = {}
) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 18.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The 1f weight gives the text column all width left over after trailing is measured,
        // which pushes trailing to the right edge.
        Column(Modifier.weight(1f)) {
            Text(title, color = Ink, fontSize = 23.sp, fontWeight = FontWeight.Bold)
            subtitle?.let { Text(it, color = Muted, fontSize = 13.sp) }
        }
        // Runs inside the Row's RowScope, so the caller can use weight or align on what it draws
        // here.
        trailing()
    }
}

@Composable
fun PlainStatusCard(summary: PlainReceiverSummary, modifier: Modifier = Modifier) {
    // Picks the square's colour from the condition. ATTENTION gets RecordingRed and UNKNOWN gets
    // the neutral PanelStrong.
    val accentColor = when (summary.condition) {
        ReceiverCondition.READY -> Accent
        ReceiverCondition.ATTENTION -> RecordingRed
        ReceiverCondition.UNKNOWN -> PanelStrong
    }
    Card(
        modifier.fillMaxWidth(),
        shape = RoundedCornerShape(0.dp),
        colors = CardDefaults.cardColors(containerColor = Panel),
        border = BorderStroke(1.dp, Border)
    ) {
        Row(Modifier.padding(18.dp), verticalAlignment = Alignment.Top) {
            Box(Modifier.size(26.dp).background(accentColor), contentAlignment = Alignment.Center) {
                // Only READY shows a tick. ATTENTION and UNKNOWN both show "!", so only the
                // square's colour tells them apart.
                Text(if (summary.condition == ReceiverCondition.READY) "✓" else "!", color = Ink, fontWeight = FontWeight.Bold)
            }
            Column(Modifier.weight(1f).padding(start = 14.dp)) {
                Text(summary.headline, color = Ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text(summary.explanation, color = Muted, fontSize = 14.sp, modifier = Modifier.padding(top = 5.dp))
            }
        }
    }
}

@Composable
fun PlainLinkRow(
    title: String,
    detail: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    accent: Color = com.garvano.stereorx.ui.Accent
) {
    // clickable comes before padding, so the 16dp above and below the text is part of the touch
    // area.
    Row(
        modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A fixed 16dp box keeps the title column starting at the same x in every row, whatever
        // size the glyph renders at.
        Box(Modifier.size(16.dp), contentAlignment = Alignment.Center) {
            Text("■", color = accent, fontSize = 16.sp)
        }
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(title, color = Ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Text(detail, color = Muted, fontSize = 13.sp)
        }
        Text("›", color = Ink, fontSize = 24.sp)
    }
}

@Composable
fun PlainBottomNav(selected: DashboardDestination, onSelect: (DashboardDestination) -> Unit) {
    // Each item is passed its own fixed destination, and it is bold and underlined only when that
    // destination equals selected.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
        PlainNavItem(this, "Home", Icons.Filled.Home, selected == DashboardDestination.HOME) { onSelect(DashboardDestination.HOME) }
        PlainNavItem(this, "Record", Icons.Filled.RadioButtonChecked, selected == DashboardDestination.RECORD) { onSelect(DashboardDestination.RECORD) }
        PlainNavItem(this, "Recordings", Icons.Filled.VideoLibrary, selected == DashboardDestination.RECORDINGS) { onSelect(DashboardDestination.RECORDINGS) }
    }
}

@Composable
private fun PlainNavItem(scope: RowScope, label: String, icon: ImageVector, selected: Boolean, onClick: () -> Unit) {
    // weight is an extension that exists only in RowScope, so the scope is passed in and entered
    // with `with`. The 1f weight gives each of the three items an equal third of the width.
    Column(
        with(scope) { Modifier.weight(1f) }.clickable(onClick = onClick).padding(vertical = 11.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Icon(imageVector = icon, contentDescription = label, modifier = Modifier.size(20.dp), tint = Ink)
        Text(label, color = Ink, fontSize = 11.sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal)
        // The 2dp box is always laid out, so an item's height stays the same whether or not its
        // bar is drawn.
        Box(Modifier.size(width = 36.dp, height = 2.dp), contentAlignment = Alignment.Center) {
            if (selected) Text("━", color = Accent, fontSize = 20.sp)
        }
    }
}

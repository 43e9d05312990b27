/*
 * Stateless Compose screens for the receiver connection flow: a scan list for picking a nearby
 * receiver, a progress view while the Bluetooth link is set up, a disconnected view with retry and
 * forget actions, and a ready screen that hands over to the dashboard. Each screen gets its data
 * only through parameters and reports taps only through callbacks, so scan results, connection
 * state and navigation stay with the caller. The first three screens share the PlainTopBar and
 * FloatingCard layout and show a Diagnostics button wired to onExportDiagnostics. Receiver cards
 * carry test tags built by TargetSelectionActions from the device address.
 */
package com.garvano.stereorx.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garvano.stereorx.ble.BleConnectionState
import com.garvano.stereorx.ble.ReceiverDevice
import com.garvano.stereorx.ble.ReceiverIdentity
import com.garvano.stereorx.fleet.FleetController

/**
 * Shows the scan results as tappable cards, or a searching placeholder while the list is empty;
 * onRescan defaults to a no-op, so the refresh icon does nothing unless the caller supplies one.
 */
@Composable
fun ScanScreen(
    devices: List<ReceiverDevice>,
    onSelect: (ReceiverDevice) -> Unit,
    onRescan: () -> Unit = {},
    onExportDiagnostics: () -> Unit,
) {
    Column(Modifier.fillMaxSize().padding(horizontal = 18.dp)) {
        PlainTopBar(
            title = "Your receivers",
            subtitle =
                if (devices.isEmpty()) {
                    "Looking nearby over Bluetooth…"
                } else {
                    "Tap one to use it"
                },
            trailing = {
                IconButton(onClick = onRescan) {
                    Icon(
                        Icons.Default.Refresh,
                        "Scan again",
                        tint = Ink,
                        modifier = Modifier.size(20.dp),
                    )
                }
            },
        )
        TextButton(
            onClick = onExportDiagnostics,
            modifier = Modifier.align(Alignment.End),
        ) { Text("Diagnostics", fontSize = 12.sp) }
        SectionLabel("Nearby", Modifier.padding(bottom = 10.dp))

        // An empty list always means "still searching": there is no separate "nothing found"
        // state, so the spinner stays for as long as the caller passes an empty list.
        if (devices.isEmpty()) {
            FloatingCard {
                androidx.compose.material3.CircularProgressIndicator(
                    modifier = Modifier.size(22.dp),
                    color = Ink,
                    strokeWidth = 2.5.dp,
                )
                Spacer(Modifier.height(18.dp))
                Text("Searching for your receivers", color = Ink, fontWeight = FontWeight.Bold)
                Text(
                    "Keep the receiver on and close by.",
                    color = Muted,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
        } else {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                // Keying items by address keeps each card's identity stable when a rescan changes
                // order or signal values; LazyColumn rejects duplicate keys, so addresses must be
                // unique within the list.
                items(devices, key = { it.address }) { device ->
                    val signal = device.rssiDbm
                    // A card is tappable only when a signal reading exists and is at least -90
                    // dBm: -90 is enabled, while -91 or a missing reading disables it.
                    val enabled = signal != null && signal >= -90
                    // Disabled colors match the enabled ones, so an out-of-range card looks the
                    // same as the others and only ignores taps.
                    Card(
                        onClick = { onSelect(device) },
                        enabled = enabled,
                        colors =
                            CardDefaults.cardColors(
                                containerColor = Panel,
                                disabledContainerColor = Panel,
                                contentColor = Ink,
                                disabledContentColor = Ink,
                            ),
                        shape = RoundedCornerShape(Radius.md),
                        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp, pressedElevation = 0.dp),
                        border = BorderStroke(1.dp, Border),
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .testTag(TargetSelectionActions.selectReceiver(device.address)),
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(20.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Surface(
                                shape = CircleShape,
                                color = Background,
                                border = BorderStroke(1.dp, Border),
                                modifier = Modifier.size(42.dp),
                            ) {
                                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                    Icon(Icons.Default.Bluetooth, null, tint = Ink, modifier = Modifier.size(20.dp))
                                }
                            }
                            Column(Modifier.padding(start = 14.dp).weight(1f)) {
                                // The title comes from ReceiverIdentity using the advertised name
                                // and the address, with null passed as the middle argument.
                                Text(
                                    ReceiverIdentity.displayName(device.name, null, device.address),
                                    fontWeight = FontWeight.Bold,
                                    fontSize = 17.sp,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                // A missing reading shows "Signal unavailable", matching the
                                // disabled state set above; any other value goes through
                                // signalDescription.
                                Text(
                                    if (signal == null) "Signal unavailable" else signalDescription(signal),
                                    color = Muted,
                                    fontSize = 12.sp,
                                    modifier = Modifier.padding(top = 4.dp),
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                Text(
                                    "Bluetooth blue light patterns may differ by receiver.",
                                    color = Muted,
                                    fontSize = 10.sp,
                                    maxLines = 3,
                                    overflow = TextOverflow.Ellipsis,
                                    modifier = Modifier.padding(top = 3.dp),
                                )
                            }
                            Icon(Icons.Default.ChevronRight, null, tint = Muted)
                        }
                    }
                }
            }
        }
    }
}

/** Test tags of the receiver picker, one per receiver address. */
object TargetSelectionActions {
    /**
     * Builds the card's test tag from the address, e.g. address "A1" gives "select-receiver:A1",
     * so each tag is as unique as the address it comes from.
     */
    fun selectReceiver(address: String): String = "select-receiver:$address"
}

/**
 * Buckets RSSI from strongest to weakest, checking in order: -55 is strong, -70 is usable, -80 is
 * far. Cards between -90 and -76 dBm are still tappable but read "move closer".
 */
private fun signalDescription(rssi: Int): String =
    when {
        rssi >= -60 -> "Nearby · strong Bluetooth signal"
        rssi >= -75 -> "Nearby · usable Bluetooth signal"
        else -> "Far away · move closer"
    }

/**
 * Shows a spinner and a status line while the connection is set up, along with a cancel link; it
 * takes no action of its own beyond the two callbacks.
 */
@Composable
fun ConnectionProgressScreen(
    name: String?,
    state: BleConnectionState,
    message: String?,
    onCancel: () -> Unit,
    onExportDiagnostics: () -> Unit,
) {
    // Only the connecting, discovering and securing states get specific wording; every other state
    // falls through to the generic preparing label.
    val label =
        when (state) {
            BleConnectionState.CONNECTING -> "Connecting over Bluetooth"
            BleConnectionState.DISCOVERING -> "Checking receiver controls"
            BleConnectionState.SECURING -> "Getting receiver ready"
            else -> "Preparing the receiver"
        }
    Column(Modifier.fillMaxSize().padding(horizontal = 18.dp)) {
        PlainTopBar(name ?: "Receiver", label)
        // This spacer and the one at the bottom take equal weight, so the card and the Diagnostics
        // button sit centred vertically between them.
        Spacer(Modifier.weight(1f))
        FloatingCard(radius = Radius.lg, padding = 24.dp, spacing = 14.dp) {
            Column(
                Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                androidx.compose.material3.CircularProgressIndicator(
                    modifier = Modifier.size(34.dp),
                    color = Ink,
                )
                // A caller-supplied message replaces the state label; without one, the label is
                // shown with a trailing ellipsis, e.g. "Connecting over Bluetooth…".
                Text(
                    message ?: label + "…",
                    color = Ink,
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 18.sp,
                    textAlign = TextAlign.Center,
                )
                // The pairing hint appears only in the securing state, which is when the system
                // pairing prompt can show.
                if (state == BleConnectionState.SECURING) {
                    Text(
                        "If Android asks, tap Pair to continue.",
                        color = Muted,
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center,
                    )
                }
                // Plain clickable text rather than a button; tapping it calls onCancel directly,
                // with no confirmation step.
                Text(
                    "Stop reconnecting",
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = RecordingRed,
                    modifier = Modifier.clickable(onClick = onCancel),
                )
            }
        }
        TextButton(
            onClick = onExportDiagnostics,
            modifier = Modifier.align(Alignment.CenterHorizontally),
        ) { Text("Diagnostics", fontSize = 12.sp) }
        Spacer(Modifier.weight(1f))
    }
}

/**
 * Shows why the receiver is not connected and offers reconnecting, choosing another receiver, or
 * exporting diagnostics; bluetoothOff switches the subtitle, the default message and the retry
 * label.
 */
@Composable
fun DisconnectedScreen(
    name: String?,
    message: String?,
    bluetoothOff: Boolean,
    onRetry: () -> Unit,
    onForget: () -> Unit,
    onExportDiagnostics: () -> Unit,
) {
    Column(Modifier.fillMaxSize().padding(horizontal = 18.dp)) {
        PlainTopBar(name ?: "Receiver", if (bluetoothOff) "Bluetooth is off" else "Connection interrupted")
        Spacer(Modifier.weight(1f))
        FloatingCard(radius = Radius.lg, padding = 24.dp, spacing = 14.dp) {
            // An explicit message always wins, even when Bluetooth is off; only when it is null
            // does the default text depend on bluetoothOff.
            Text(
                message ?: if (bluetoothOff) "Turn on Bluetooth to reconnect." else "The receiver is currently disconnected.",
                modifier = Modifier.fillMaxWidth(),
                color = Ink,
                fontWeight = FontWeight.SemiBold,
                fontSize = 18.sp,
                textAlign = TextAlign.Center,
            )
            // Both cases call the same onRetry; only the button title differs between "Try again"
            // and "Reconnect".
            PrimaryPillButton(
                title = if (bluetoothOff) "Try again" else "Reconnect",
                onClick = onRetry,
            )
            // "Choose another receiver" is wired to onForget, so what forgetting involves is
            // decided entirely by the caller.
            TextButton(
                onClick = onForget,
                modifier = Modifier.align(Alignment.CenterHorizontally),
            ) { Text("Choose another receiver") }
            TextButton(
                onClick = onExportDiagnostics,
                modifier = Modifier.align(Alignment.CenterHorizontally),
            ) { Text("Diagnostics") }
        }
        Spacer(Modifier.weight(1f))
    }
}

/**
 * Once connected, everything is delegated to StereoOpsDashboard, which receives the fleet
 * controller and the diagnostics callback unchanged.
 */
@Composable
fun ReceiverReadyScreen(
    fleet: FleetController,
    onExportDiagnostics: () -> Unit,
) {
    StereoOpsDashboard(fleet, onExportDiagnostics)
}

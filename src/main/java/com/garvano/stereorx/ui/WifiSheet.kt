/*
 * Shows a bottom sheet where the user picks one of the Wi-Fi networks the receiver reported and
 * sends credentials for it. WifiSheet collects the controller's wifi state and requests a scan
 * when it enters composition. It then shows a scan error, a notice, or the network list. Two local
 * states, the selected SSID and the typed password, are shared by every row: selecting a row
 * clears the password, and the open CredentialsPanel edits it and passes it to
 * controller.connectWifi. ConnectionCard and CredentialsPanel both read the same connection event
 * to show status, and wifiStateTitle turns its state string into a heading.
 */
package com.garvano.stereorx.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.SignalWifiBad
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvano.stereorx.ReceiverController
import com.garvano.stereorx.protocol.WifiEvent
import com.garvano.stereorx.protocol.WifiNetwork

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WifiSheet(controller: ReceiverController, onDismiss: () -> Unit) {
    // Each new value of controller.wifi recomposes the whole sheet, so the scan flag, the error,
    // the list and the connection status always come from one snapshot.
    val wifi by controller.wifi.collectAsState()
    // Selection is stored by SSID, not by index, so it survives a rescan that reorders the list.
    // Two entries with the same SSID would both expand and share one password.
    var selected by remember { mutableStateOf<String?>(null) }
    // Only one password string exists. It belongs to whichever row is currently expanded.
    var password by remember { mutableStateOf("") }
    // Skipping the partially expanded state makes the sheet open straight to full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // The Unit key runs this scan once each time the sheet enters composition, not on every
    // recomposition. Later scans come only from the refresh icon.
    LaunchedEffect(Unit) { controller.scanWifi() }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = Background,
    ) {
        Column(Modifier.fillMaxWidth()) {
            SheetHeader(
                "Wi-Fi",
                onDone = onDismiss,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
            )
            Column(
                Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 18.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // The status card appears only once the receiver has reported a connection event.
                wifi.connection?.let { ConnectionCard(it) }

                Column(
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        SectionLabel("Available networks")
                        Spacer(Modifier.weight(1f))
                        // While a scan runs, the spinner replaces the refresh icon, so the header
                        // offers no way to start a second overlapping scan.
                        if (wifi.scanning) {
                            InlineSpinner(size = 16.dp)
                        } else {
                            Icon(
                                Icons.Filled.Refresh,
                                contentDescription = "Scan for Wi-Fi networks",
                                tint = Ink,
                                modifier = Modifier
                                    .size(17.dp)
                                    .clickable(onClick = controller::scanWifi),
                            )
                        }
                    }

                    when {
                        // A scan error takes priority over the list, so networks are hidden
                        // whenever scanError is set, even if some were reported.
                        wifi.scanError != null -> WarningCard(wifi.scanError!!)
                        // The empty-list message depends on the scan flag, so an in-progress first
                        // scan is not shown as "No networks reported".
                        wifi.networks.isEmpty() -> NoticeCard(
                            if (wifi.scanning) "Receiver is scanning…" else "No networks reported"
                        )
                        else -> FloatingCard(padding = 4.dp, spacing = 0.dp) {
                            wifi.networks.forEachIndexed { index, network ->
                                val isSelected = selected == network.ssid
                                // Tapping the selected row collapses it; tapping another selects it
                                val onRowClick = remember(network) {
                                    {
                                        // With "Home" selected, tapping Home sets null and tapping
                                        // "Cafe" sets "Cafe". In both cases the password is
                                        // cleared, so text typed for one network never carries
                                        // over to another.
                                        selected = if (selected == network.ssid) null else network.ssid
                                        password = ""
                                    }
                                }
                                NetworkRow(
                                    network = network,
                                    selected = isSelected,
                                    onClick = onRowClick,
                                )
                                if (isSelected) {
                                    CardDivider()
                                    // No key is needed because the lambda only writes the password
                                    // state and captures nothing that changes per row.
                                    val onPwChange = remember { { it: String -> password = it } }
                                    // For open networks, connectWifi receives null as the
                                    // password, whatever the password state holds.
                                    CredentialsPanel(
                                        network = network,
                                        password = password,
                                        onPasswordChange = onPwChange,
                                        connection = wifi.connection,
                                        onConnect = {
                                            controller.connectWifi(
                                                network.ssid,
                                                password = if (network.secure) password else null,
                                            )
                                        },
                                    )
                                }
                                // Dividers go only between rows. With three networks, rows 0 and 1
                                // get one each and the last row gets none. An expanded row adds
                                // its own divider above the panel.
                                if (index < wifi.networks.lastIndex) CardDivider()
                            }
                        }
                    }
                }

                Spacer(Modifier.height(30.dp))
            }
        }
    }
}

@Composable
private fun ConnectionCard(connection: WifiEvent) {
    // connected is nullable here, so comparing with true treats null as not connected.
    val connected = connection.connected == true
    // Connecting is detected only by the exact state string, the same value CredentialsPanel
    // checks.
    val connecting = connection.state == "connecting"
    FloatingCard {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Icon(
                if (connected) Icons.Filled.Wifi else Icons.Filled.SignalWifiBad,
                contentDescription = null,
                tint = if (connected) Ink else RecordingRed,
                modifier = Modifier.size(18.dp),
            )
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    wifiStateTitle(connection.state),
                    color = Ink,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // The SSID and error lines appear only when present and not blank, so an empty
                // string from the receiver adds no empty row.
                connection.ssid?.takeIf { it.isNotBlank() }?.let {
                    Text(it, color = Muted, fontSize = 13.sp)
                }
                connection.error?.takeIf { it.isNotBlank() }?.let {
                    Text(it, color = RecordingRed, fontSize = 13.sp)
                }
            }
            // The trailing spinner is the only visual cue that an attempt is still in progress.
            if (connecting) InlineSpinner()
        }
    }
}

@Composable
private fun NetworkRow(network: WifiNetwork, selected: Boolean, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.width(22.dp), contentAlignment = Alignment.Center) {
            // A signal of 40 or more gets the normal icon. For example, 39 shows the weak-signal
            // icon and 40 the normal one.
            Icon(
                if (network.signal >= 40) Icons.Filled.Wifi else Icons.Filled.SignalWifiBad,
                contentDescription = null,
                tint = Ink,
                modifier = Modifier.size(17.dp),
            )
        }
        Spacer(Modifier.width(10.dp))
        Text(network.ssid, modifier = Modifier.weight(1f), color = Ink, fontSize = 15.sp)
        // The lock appears only for secure networks, which are also the only ones that get a
        // password field.
        if (network.secure) {
            Icon(Icons.Filled.Lock, contentDescription = null, tint = InkFaint, modifier = Modifier.size(12.dp))
            Spacer(Modifier.width(8.dp))
        }
        // The selected row swaps its chevron for a smaller check mark in the stronger tint.
        Icon(
            if (selected) Icons.Filled.CheckCircle else Icons.Filled.KeyboardArrowRight,
            contentDescription = null,
            tint = if (selected) Ink else InkFaint,
            modifier = Modifier.size(if (selected) 15.dp else 18.dp),
        )
    }
}

@Composable
private fun CredentialsPanel(
    network: WifiNetwork,
    password: String,
    onPasswordChange: (String) -> Unit,
    connection: WifiEvent?,
    onConnect: () -> Unit,
) {
    // This check ignores the SSID, so an attempt on any network disables the Connect button on
    // whichever panel is open.
    val connecting = connection?.state == "connecting"
    // Both conditions must hold, so a connection to a different SSID leaves this panel
    // connectable. Once connected is true, connection is known to be non-null, so ssid can be read
    // directly.
    val thisConnected = connection?.connected == true && connection.ssid == network.ssid
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp)
            .padding(top = 12.dp, bottom = 14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Connect to ${network.ssid}", color = Ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        if (network.secure) {
            TextField(
                value = password,
                onValueChange = onPasswordChange,
                modifier = Modifier.fillMaxWidth(),
                placeholder = PasswordPlaceholder.content,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                singleLine = true,
                shape = RoundedCornerShape(Radius.sm),
                colors = TextFieldDefaults.colors(
                    focusedTextColor = Ink, unfocusedTextColor = Ink,
                    focusedContainerColor = PanelStrong, unfocusedContainerColor = PanelStrong,
                    focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent,
                ),
            )
        } else {
            Text("The receiver reported this as an open network.", color = Muted, fontSize = 13.sp)
        }
        // An error is shown here only when the event's SSID matches this network, so a failure on
        // another network does not appear under this one.
        if (connection?.ssid == network.ssid) {
            connection.error?.takeIf { it.isNotBlank() }?.let {
                Text(it, color = RecordingRed, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            }
        }
        // "Connected" outranks "Waiting for receiver…", so a finished connection never shows the
        // waiting label.
        PrimaryPillButton(
            title = when {
                thisConnected -> "Connected"
                connecting -> "Waiting for receiver…"
                else -> "Connect"
            },
            onClick = onConnect,
            enabled = !thisConnected && !connecting && (!network.secure || password.isNotEmpty()),
            loading = connecting,
        )
    }
}

/**
 * A null or unrecognised state falls to the same "Not connected" title as "disconnected", so the
 * card always has a heading.
 */
private fun wifiStateTitle(state: String?): String = when (state) {
    "connected" -> "Connected"
    "connecting" -> "Receiver is connecting"
    "failed" -> "Connection failed"
    "auth_failed" -> "Authentication failed"
    "disconnected" -> "Not connected"
    else -> "Not connected"
}

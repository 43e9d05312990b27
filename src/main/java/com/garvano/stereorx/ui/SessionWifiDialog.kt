/*
 * Shows a full-width modal that takes the user from choosing a network, to entering its name and
 * password, to watching each hat's result. All dialog state lives in remembered holders in
 * SessionWifiDialog. The step composables get plain values to draw and callback objects built
 * around those holders, so only the top function owns state. A scan is requested once when the
 * dialog enters composition. After that, the caller's snapshot drives the network list, the
 * spinner and the per-hat outcomes, so each new snapshot redraws the current step. The map
 * returned by onConnect is kept and passed to ResultsStep, which derives each hat's outcome from
 * the hat, its entry in that map and the chosen network name.
 */
package com.garvano.stereorx.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.garvano.stereorx.fleet.SessionWifiOutcome
import com.garvano.stereorx.fleet.SessionWifiSnapshot
import com.garvano.stereorx.fleet.sessionWifiOutcome

/**
 * “Connect the hats to Wi-Fi” — this session only.
 *
 * Three steps: which network, the password, then per-hat results. The password is
 * handed to the hats and dropped; the app keeps none of it.
 */
@Composable
fun SessionWifiDialog(
    snapshot: SessionWifiSnapshot,
    labels: Map<String, String>,
    onScan: () -> Unit,
    onConnect: (ssid: String, password: String?) -> Map<String, Int>,
    onDismiss: () -> Unit,
) {
    // These holders are remembered, so they survive recomposition but not the dialog leaving
    // composition. Reopening the dialog therefore starts again at NETWORKS with an empty name and
    // password.
    val stepState = remember { mutableStateOf(WifiDialogStep.NETWORKS) }
    val chosenSsidState = remember { mutableStateOf("") }
    // A network counts as secure until a pick or manual entry says otherwise, so the password
    // field is shown by default.
    val chosenSecureState = remember { mutableStateOf(true) }
    val manualEntryState = remember { mutableStateOf(false) }
    val passwordState = remember { mutableStateOf("") }
    // Keyed by hat address, which is how ResultsStep looks entries up. It stays empty until a
    // connect is sent, so before that every hat's lookup yields null.
    val pendingRequestsState = remember { mutableStateOf<Map<String, Int>>(emptyMap()) }
    // The holders themselves are passed to the callback objects so those can write them; these
    // delegated reads are only for drawing. Only password is a var, because the connect handler
    // below clears it.
    val step by stepState
    val chosenSsid by chosenSsidState
    val chosenSecure by chosenSecureState
    val manualEntry by manualEntryState
    var password by passwordState

    // Keyed on Unit, so this runs once per entry into composition, not on recomposition. Any later
    // scans come only from the refresh icon in NetworkStep.
    LaunchedEffect(Unit) { onScan() }

    // The platform default width is turned off so the 0.92 width fraction below takes effect
    // instead of the platform dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .background(Panel)
                .border(1.dp, Border)
                .padding(20.dp)
                .verticalScroll(rememberScrollState()),
        ) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        "THIS SESSION",
                        color = Muted,
                        fontSize = 10.sp,
                        letterSpacing = 1.2.sp,
                    )
                    Text(
                        "Connect hats to Wi-Fi",
                        color = Ink,
                        fontSize = 23.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                // Does the same as a back press or an outside tap, since both routes call
                // onDismiss.
                Text(
                    "CLOSE",
                    modifier = Modifier
                        .clickable(onClick = onDismiss)
                        .padding(6.dp),
                    color = Ink,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                )
            }

            Spacer(Modifier.height(14.dp))

            // Only one step is drawn at a time. onBack and onRetry are both built with
            // ShowNetworks over the same step holder.
            when (step) {
                WifiDialogStep.NETWORKS -> NetworkStep(
                    snapshot = snapshot,
                    onScan = onScan,
                    onSelected = SessionWifiNetworkPicked(chosenSsidState, chosenSecureState, manualEntryState, passwordState, stepState),
                    onManual = ManualEntryRequested(chosenSsidState, chosenSecureState, manualEntryState, passwordState, stepState),
                )

                // In the connect handler, ConnectRequested is built and invoked before password is
                // cleared, so it reads the typed password first. Clearing afterwards leaves the
                // field empty if the user comes back to this step.
                WifiDialogStep.CREDENTIALS -> CredentialsStep(
                    ssid = chosenSsid,
                    password = password,
                    secure = chosenSecure,
                    manual = manualEntry,
                    onlineCount = snapshot.onlineCount,
                    onSsid = SsidChanged(chosenSsidState),
                    onPassword = PasswordChanged(passwordState),
                    onBack = ShowNetworks(stepState),
                    onConnect = {
                        ConnectRequested(onConnect, chosenSsidState, passwordState, chosenSecureState, pendingRequestsState, stepState)()
                        password = "" // never keep it past the send
                    },
                )

                // The requests map is read from the holder at this point, so the results recompose
                // when ConnectRequested stores a new map.
                WifiDialogStep.RESULTS -> ResultsStep(
                    snapshot = snapshot,
                    labels = labels,
                    ssid = chosenSsid,
                    requests = pendingRequestsState.value,
                    onDone = onDismiss,
                    onRetry = ShowNetworks(stepState),
                )
            }
        }
    }
}

/**
 * Hats count as connected only if online and their connection reports connected == true, so hats
 * with a null connection are left out.
 */
@Composable
private fun NetworkStep(
    snapshot: SessionWifiSnapshot,
    onScan: () -> Unit,
    onSelected: (ssid: String, secure: Boolean) -> Unit,
    onManual: () -> Unit,
) {
    // Hats that are already on Wi-Fi are summed up in a single line.
    val connectedHats = snapshot.hats.filter { it.online && it.snapshot.connection?.connected == true }
    // Hats with a null ssid are dropped before distinct. If all connected hats lack an ssid, the
    // list is empty and the generic wording is used. Three hats all on Studio give "3 hats
    // connected to Studio"; hats on two networks give "N hats already connected".
    if (connectedHats.isNotEmpty()) {
        val ssids = connectedHats.mapNotNull { it.snapshot.connection?.ssid }.distinct()
        NoticeLine(
            Icons.Filled.Wifi,
            if (ssids.size == 1) "${connectedHats.size} hats connected to ${ssids.first()}"
            else "${connectedHats.size} hats already connected",
            Color(0xFF4F7C2A),
        )
        Spacer(Modifier.height(12.dp))
    }

    Text(
        "Each available hat checks the networks it can see. Networks seen by the most hats come first.",
        color = Muted,
        fontSize = 13.sp,
        lineHeight = 18.sp,
    )
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "AVAILABLE NETWORKS",
            modifier = Modifier.weight(1f),
            color = Muted,
            fontSize = 10.sp,
            letterSpacing = 1.sp,
        )
        // While a scan runs, the spinner takes the refresh icon's place, so a new scan cannot be
        // tapped until the snapshot reports scanning as false.
        if (snapshot.scanning) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = Ink,
                strokeWidth = 2.dp,
            )
        } else {
            Icon(
                Icons.Filled.Refresh,
                contentDescription = "Scan again",
                modifier = Modifier.size(20.dp).clickable(onClick = onScan),
                tint = Ink,
            )
        }
    }

    // Rows keep the order the snapshot provides; no sorting happens here. Tapping a row passes
    // that network's name and secure flag to onSelected.
    for (network in snapshot.networks) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(64.dp)
                .border(0.5.dp, Border)
                .clickable { onSelected(network.ssid, network.secure) }
                .padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Filled.Wifi, null, modifier = Modifier.size(18.dp), tint = Ink)
            Column(modifier = Modifier.weight(1f).padding(start = 11.dp)) {
                Text(
                    network.ssid,
                    color = Ink,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                )
                // For example, a network reported by two of three online hats reads "Seen by 2 of
                // 3 hats".
                Text(
                    "Seen by ${network.seenBy.size} of ${snapshot.onlineCount} hats",
                    color = Muted,
                    fontSize = 11.sp,
                )
            }
            if (network.secure) {
                Icon(Icons.Filled.Lock, null, modifier = Modifier.size(13.dp), tint = Muted)
            }
            Text("  →", color = Ink, fontSize = 18.sp)
        }
    }
    // The empty-list text depends on scanning, so it distinguishes a scan in progress from no
    // results.
    if (snapshot.networks.isEmpty()) {
        Text(
            if (snapshot.scanning) "Hats are scanning…" else "No networks reported yet.",
            modifier = Modifier.padding(vertical = 20.dp),
            color = Muted,
            fontSize = 13.sp,
        )
    }
    // Manual entry is offered whether or not any networks are listed.
    Text(
        "Network not shown? Enter its name",
        modifier = Modifier.fillMaxWidth().clickable(onClick = onManual).padding(18.dp),
        color = Ink,
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
    )
}

/**
 * Stateless: every value comes in as a parameter, and every edit goes back through onSsid or
 * onPassword.
 */
@Composable
private fun CredentialsStep(
    ssid: String,
    password: String,
    secure: Boolean,
    manual: Boolean,
    onlineCount: Int,
    onSsid: (String) -> Unit,
    onPassword: (String) -> Unit,
    onBack: () -> Unit,
    onConnect: () -> Unit,
) {
    Text(
        "← BACK",
        modifier = Modifier.clickable(onClick = onBack).padding(vertical = 8.dp),
        color = Muted,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
    )
    Text(
        "The password goes directly to the hats. The app does not save it.",
        modifier = Modifier.padding(vertical = 12.dp),
        color = Muted,
        fontSize = 13.sp,
        lineHeight = 18.sp,
    )
    // A manual entry gets an editable name field; a picked network is shown as a fixed line.
    if (manual) {
        WifiField("WI-FI NAME", ssid, onSsid, password = false)
    } else {
        NoticeLine(Icons.Filled.Wifi, ssid, Ink)
    }
    // Open networks get no password field.
    if (secure) {
        WifiField("PASSWORD", password, onPassword, password = true)
    }
    Spacer(Modifier.height(10.dp))
    // Enabled only with a non-blank name and, for secure networks, a non-empty password. A name of
    // spaces disables it; a password of only spaces still enables it, because isNotEmpty is used
    // rather than isNotBlank. The label uses the online count.
    SquarePrimary(
        "Connect $onlineCount hats",
        enabled = ssid.isNotBlank() && (!secure || password.isNotEmpty()),
        onClick = onConnect,
    )
}

/**
 * Outcomes are recomputed on every recomposition from the current snapshot. A hat with no entry in
 * requests passes null to sessionWifiOutcome.
 */
@Composable
private fun ResultsStep(
    snapshot: SessionWifiSnapshot,
    labels: Map<String, String>,
    ssid: String,
    requests: Map<String, Int>,
    onDone: () -> Unit,
    onRetry: () -> Unit,
) {
    // associate keeps the last entry, so two hats with the same address collapse into one outcome.
    val outcomes = snapshot.hats.associate {
        it.address to sessionWifiOutcome(it, requests[it.address], ssid)
    }
    // The summary waits while any hat is WAITING or CONNECTING. The denominator is onlineCount,
    // while the rows below list every hat in the snapshot. Two connected hats out of three online
    // read "2 of 3 hats connected to Studio."
    val connected = outcomes.values.count { it == SessionWifiOutcome.CONNECTED }
    val waiting = outcomes.values.any {
        it == SessionWifiOutcome.WAITING || it == SessionWifiOutcome.CONNECTING
    }
    Text(
        if (waiting) "Waiting for every hat to confirm…"
        else "$connected of ${snapshot.onlineCount} hats connected to $ssid.",
        color = Muted,
        fontSize = 13.sp,
        lineHeight = 18.sp,
    )
    Spacer(Modifier.height(14.dp))
    for (hat in snapshot.hats) {
        // outcomes was built from this same hats list, so getValue finds each address here.
        val outcome = outcomes.getValue(hat.address)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(58.dp)
                .border(0.5.dp, Border)
                .padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                // Uses the caller's label when one exists, otherwise the hat name. The second line
                // always shows the hat name.
                Text(
                    labels[hat.address] ?: hat.name,
                    color = Ink,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(hat.name, color = Muted, fontSize = 10.sp)
            }
            Text(
                outcomeLabel(outcome),
                color = outcomeColor(outcome),
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.End,
            )
        }
    }
    Spacer(Modifier.height(16.dp))
    // Done stays hidden until no hat is waiting or connecting, so the user cannot close through
    // this button mid-attempt. CLOSE still works.
    if (!waiting) SquarePrimary("Done", enabled = true, onClick = onDone)
    // Only AUTH_FAILED and FAILED offer a retry; OUT_OF_RANGE does not. The retry link can appear
    // alongside Done, or while other hats are still waiting.
    if (outcomes.values.any { it == SessionWifiOutcome.AUTH_FAILED || it == SessionWifiOutcome.FAILED }) {
        Text(
            "Try failed hats again",
            modifier = Modifier.fillMaxWidth().clickable(onClick = onRetry).padding(16.dp),
            color = Ink,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Masks the text only when password is true. The indicator line is made transparent, so the field
 * shows just its filled container.
 */
@Composable
private fun WifiField(label: String, value: String, onValue: (String) -> Unit, password: Boolean) {
    Text(
        label,
        modifier = Modifier.padding(top = 14.dp, bottom = 6.dp),
        color = Muted,
        fontSize = 10.sp,
        letterSpacing = 1.sp,
    )
    androidx.compose.material3.TextField(
        value = value,
        onValueChange = onValue,
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        visualTransformation = if (password) androidx.compose.ui.text.input.PasswordVisualTransformation()
        else androidx.compose.ui.text.input.VisualTransformation.None,
        keyboardOptions = KeyboardOptions.Default,
        colors = androidx.compose.material3.TextFieldDefaults.colors(
            focusedContainerColor = PanelStrong,
            unfocusedContainerColor = PanelStrong,
            focusedIndicatorColor = Color.Transparent,
            unfocusedIndicatorColor = Color.Transparent,
        ),
    )
}

/**
 * Both the icon and the text take the given color.
 */
@Composable
private fun NoticeLine(
    icon: ImageVector,
    text: String,
    color: Color,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(PanelStrong)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, modifier = Modifier.size(18.dp), tint = color)
        Text(
            text,
            modifier = Modifier.padding(start = 10.dp),
            color = color,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Corners are square and there is a zero-width border. Disabled colors are left to ButtonDefaults,
 * so a disabled button uses the library's disabled look.
 */
@Composable
private fun SquarePrimary(label: String, enabled: Boolean, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(58.dp),
        enabled = enabled,
        shape = RoundedCornerShape(0.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = Ink,
            contentColor = Background,
        ),
        border = BorderStroke(0.dp, Color.Transparent),
    ) {
        Text(label, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * As an expression, this when must cover every SessionWifiOutcome, so adding a new outcome stops
 * compilation here until it gets a label.
 */
private fun outcomeLabel(outcome: SessionWifiOutcome) = when (outcome) {
    SessionWifiOutcome.WAITING -> "Waiting…"
    SessionWifiOutcome.CONNECTING -> "Connecting…"
    SessionWifiOutcome.CONNECTED -> "Connected"
    SessionWifiOutcome.AUTH_FAILED -> "Wrong password"
    SessionWifiOutcome.FAILED -> "Couldn’t connect"
    SessionWifiOutcome.OUT_OF_RANGE -> "Out of range"
}

/**
 * WAITING, CONNECTING and OUT_OF_RANGE all fall to Muted. The connected green matches the one in
 * NetworkStep's already-connected notice.
 */
private fun outcomeColor(outcome: SessionWifiOutcome) = when (outcome) {
    SessionWifiOutcome.CONNECTED -> Color(0xFF4F7C2A)
    SessionWifiOutcome.AUTH_FAILED, SessionWifiOutcome.FAILED -> RecordingRed
    else -> Muted
}

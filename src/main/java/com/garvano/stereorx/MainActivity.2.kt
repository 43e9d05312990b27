package com.garvano.stereorx

import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.garvano.stereorx.fleet.FleetController
import com.garvano.stereorx.permissions.requiredBluetoothPermissions
import com.garvano.stereorx.ui.ReceiverReadyScreen

@Composable
private fun PermissionGate(
    controller: FleetController,
    onExportDiagnostics: () -> Unit,
) {
    val context = LocalContext.current
    // Saved across activity recreation, so the automatic prompt is shown at most once; later
    // requests come only from the Grant button.
    var permissionRequested by rememberSaveable { mutableStateOf(false) }
    // If the list is empty, all() is true and the gate opens without prompting.
    val bluetoothPermissions = remember { requiredBluetoothPermissions(Build.VERSION.SDK_INT) }
    // Plain remember, so the check runs again whenever this composable re-enters composition.
    var bluetoothGranted by remember {
        mutableStateOf(
            bluetoothPermissions.all { permission ->
                ContextCompat.checkSelfPermission(
                    context,
                    permission,
                ) == PackageManager.PERMISSION_GRANTED
            },
        )
    }
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) {
        // The result map is ignored; each required permission is checked again, so a partial grant
        // still leaves the gate closed.
        bluetoothGranted = bluetoothPermissions.all { permission ->
            ContextCompat.checkSelfPermission(
                context,
                permission,
            ) == PackageManager.PERMISSION_GRANTED
        }
    }

    // Keyed on the grant flag, so this reruns when the launcher callback changes it, and
    // controller.start() runs each time it becomes true.
    LaunchedEffect(bluetoothGranted) {
        if (bluetoothGranted) {
            controller.start()
        }
        if (!permissionRequested && !bluetoothGranted) {
            permissionRequested = true
            launcher.launch(bluetoothPermissions.toTypedArray())
        }
    }

    if (bluetoothGranted) {
        ReceiverRoot(
            controller = controller,
            onExportDiagnostics = onExportDiagnostics,
        )
    } else {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = "Bluetooth access is required to find and control Stereo Ops receivers.",
                textAlign = TextAlign.Center,
            )
            // Launches even when the automatic request has already run, so a user can retry after
            // denying.
            Button(
                onClick = {
                    permissionRequested = true
                    launcher.launch(bluetoothPermissions.toTypedArray())
                },
                modifier = Modifier.padding(top = 20.dp),
            ) {
                Text("Grant Bluetooth")
            }
            Button(
                onClick = onExportDiagnostics,
                modifier = Modifier.padding(top = 12.dp),
            ) {
                Text("Capture Permission Diagnostics")
            }
        }
    }
}

@Composable
private fun ReceiverRoot(
    controller: FleetController,
    onExportDiagnostics: () -> Unit,
) {
    ReceiverReadyScreen(
        controller = controller,
        onExportDiagnostics = onExportDiagnostics,
    )
}

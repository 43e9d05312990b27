/*
 * Hosts the app's single activity: it opens a persistent diagnostic log, records lifecycle
 * transitions into it, and hands the same log to the FleetController it builds. The activity also
 * forwards foreground and background changes to that controller. Diagnostics export runs once at a
 * time: the activity builds a snapshot off the main thread, then offers the files through a share
 * chooser, and the log records the outcome of each step. PermissionGate checks and requests the
 * Bluetooth permissions for the running SDK level. It starts the controller once every permission
 * is held; until then it shows a request screen that still allows a diagnostics export.
 */
package com.garvano.stereorx

import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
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
import androidx.lifecycle.lifecycleScope
import com.garvano.stereorx.diagnostics.DiagnosticEvent
import com.garvano.stereorx.diagnostics.DiagnosticExportShare
import com.garvano.stereorx.diagnostics.DiagnosticField
import com.garvano.stereorx.diagnostics.PersistentDiagnosticEventLog
import com.garvano.stereorx.fleet.FleetController
import com.garvano.stereorx.permissions.requiredBluetoothPermissions
import com.garvano.stereorx.ui.ReceiverReadyScreen
import com.garvano.stereorx.ui.StereoRxTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    private lateinit var diagnostics: PersistentDiagnosticEventLog
    internal lateinit var fleet: FleetController
    /**
     * Guards against overlapping exports. It is set before the coroutine starts and cleared when
     * the snapshot returns, so repeat requests during snapshot building are dropped.
     */
    private var diagnosticsExportRunning = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The log must exist before the lifecycle records below and before FleetController, which
        // receives it; later callbacks rely on both lateinit fields being set here.
        diagnostics = PersistentDiagnosticEventLog(filesDir.resolve("diagnostics"))
        val packageInfo = packageManager.getPackageInfo(packageName, 0)
        diagnostics.record(DiagnosticEvent.APP_LIFECYCLE,
            DiagnosticField.ACTION to "created",
            DiagnosticField.APP_VERSION to packageInfo.versionName,
            DiagnosticField.APP_BUILD to if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode
            }else {
                @Suppress("DEPRECATION") packageInfo.versionCode
            }
        )
        fleet = FleetController(this, diagnostics)
        setContent {
            StereoRxTheme { MainActivityContent(this) }
        }
    }

    override fun onStart() {
        super.onStart()
        diagnostics.record(DiagnosticEvent.APP_LIFECYCLE, DiagnosticField.ACTION to "foreground")
        fleet.setAppForeground(true)
    }

    override fun onStop() {
        diagnostics.record(DiagnosticEvent.APP_LIFECYCLE, DiagnosticField.ACTION to "background")
        fleet.setAppForeground(false)
        super.onStop()
    }

    override fun onDestroy() {
        // The controller is closed before the log it was given, so the log is still open while the
        // controller shuts down.
        diagnostics.record(DiagnosticEvent.APP_LIFECYCLE, DiagnosticField.ACTION to "destroyed")
        fleet.close()
        diagnostics.close()
        super.onDestroy()
    }

    fun exportDiagnostics() {
        // A second call while a snapshot is still being built returns at once and records nothing.
        if (diagnosticsExportRunning) return
        diagnosticsExportRunning = true
        diagnostics.record(DiagnosticEvent.DIAGNOSTICS_EXPORT, DiagnosticField.ACTION to "requested")
        lifecycleScope.launch {
            // Snapshot file work runs on the IO dispatcher; the code after it resumes on
            // lifecycleScope's main dispatcher, where the flag, the chooser and the Toast are
            // used.
            val snapshot = withContext(Dispatchers.IO) {
                diagnostics.createExportSnapshot(cacheDir.resolve(PersistentDiagnosticEventLog.EXPORT_CACHE_PATH))
            }
            // The flag is cleared before the result is inspected, so both the success path and the
            // failure path allow a new export.
            diagnosticsExportRunning = false
            snapshot
                .onSuccess { files ->
                    val shareResult = DiagnosticExportShare.openChooser(this@MainActivity, files)
                    diagnostics.record(DiagnosticEvent.DIAGNOSTICS_EXPORT,
                        DiagnosticField.ACTION to "share_sheet",
                        DiagnosticField.RESULT to if (shareResult.isSuccess) "opened" else "failed",
                        DiagnosticField.FILE_COUNT to files.size,
                        DiagnosticField.REASON to shareResult.exceptionOrNull()?.javaClass?.simpleName
                    )
                    shareResult.onFailure { showDiagnosticsExportFailure() }
                }
                .onFailure { error ->
                    diagnostics.record(DiagnosticEvent.DIAGNOSTICS_EXPORT,
                        DiagnosticField.ACTION to "snapshot",
                        DiagnosticField.RESULT to "failed",
                        DiagnosticField.REASON to error.javaClass.simpleName
                    )
                    showDiagnosticsExportFailure()
                }
        }
    }

    private fun showDiagnosticsExportFailure() {
        Toast.makeText(this,
            "Could not prepare diagnostics. Please try again.",
            Toast.LENGTH_LONG
        ).show()
    }
}

@Composable
internal fun PermissionGate(
    controller: FleetController,
    onExportDiagnostics: () -> Unit,
) {
    val context = LocalContext.current
    // rememberSaveable keeps this across configuration changes, so a rotation does not fire the
    // automatic request again.
    var permissionRequested by rememberSaveable { mutableStateOf(false) }
    // The permission list depends on the SDK level and is remembered, so the initial check, the
    // result check and both requests use the same list.
    val bluetoothPermissions = remember { requiredBluetoothPermissions(Build.VERSION.SDK_INT) }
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
        // The callback ignores the granted map and rechecks each permission, so the flag turns
        // true only when all of them are held.
        bluetoothGranted = bluetoothPermissions.all { permission ->
            ContextCompat.checkSelfPermission(
                context,
                permission,
            ) == PackageManager.PERMISSION_GRANTED
        }
    }

    // The effect runs on first composition and whenever bluetoothGranted changes. For example, on
    // a first launch with nothing granted, the permissions are requested once. If the user then
    // denies, the flag stays false, the effect does not rerun, and only the button can ask again.
    // If the user grants, the flag flips to true and the rerun starts the controller.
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
            Button(
                onClick = {
                    permissionRequested = true
                    launcher.launch(bluetoothPermissions.toTypedArray())
                },
                modifier = Modifier.padding(top = 20.dp),
            ) {
                Text("Grant Bluetooth")
            }
            // The export stays reachable without Bluetooth access, so a permission problem can
            // still be captured.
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
        fleet = controller,
        onExportDiagnostics = onExportDiagnostics,
    )
}

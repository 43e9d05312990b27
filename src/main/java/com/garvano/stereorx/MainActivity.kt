package com.garvano.stereorx

import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.lifecycleScope
import com.garvano.stereorx.diagnostics.DiagnosticEvent
import com.garvano.stereorx.diagnostics.DiagnosticExportShare
import com.garvano.stereorx.diagnostics.DiagnosticField
import com.garvano.stereorx.diagnostics.PersistentDiagnosticEventLog
import com.garvano.stereorx.fleet.FleetController
import com.garvano.stereorx.ui.StereoRxTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    private lateinit var diagnostics: PersistentDiagnosticEventLog
    private lateinit var fleet: FleetController
    private var diagnosticsExportRunning = false

    /**
     * Diagnostics is created first because FleetController takes it and the created event is
     * logged before anything else.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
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

    /**
     * The event is recorded and fleet notified before super.onStop.
     */
    override fun onStop() {
        diagnostics.record(DiagnosticEvent.APP_LIFECYCLE, DiagnosticField.ACTION to "background")
        fleet.setAppForeground(false)
        super.onStop()
    }

    /**
     * The fleet is closed before diagnostics, since the fleet was handed the log and is torn down
     * first.
     */
    override fun onDestroy() {
        diagnostics.record(DiagnosticEvent.APP_LIFECYCLE, DiagnosticField.ACTION to "destroyed")
        fleet.close()
        diagnostics.close()
        super.onDestroy()
    }

    fun exportDiagnostics() {
        // This ignores repeat requests while a snapshot is in progress. lifecycleScope runs on the
        // main thread, so the flag is only touched there.
        if (diagnosticsExportRunning) return
        diagnosticsExportRunning = true
        diagnostics.record(DiagnosticEvent.DIAGNOSTICS_EXPORT, DiagnosticField.ACTION to "requested")
        lifecycleScope.launch {
            // Building the snapshot does file I/O, so it runs off the main thread.
            val snapshot = withContext(Dispatchers.IO) {
                diagnostics.createExportSnapshot(cacheDir.resolve("diagnostics-exports/current"))
            }
            // The flag is cleared before the result is handled, so a retry is allowed after
            // success or failure.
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
                    // The outcome is logged either way; the user is only alerted when the chooser
                    // fails.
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

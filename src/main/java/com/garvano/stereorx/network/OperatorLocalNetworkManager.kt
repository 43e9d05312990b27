/*
 * Starts and tracks an Android local-only hotspot for the kit, publishing its progress through a
 * StateFlow and recording each step to diagnostics. While the hotspot is active, its SSID and
 * passphrase are written as JSON to a file in the app's files directory, and that file is deleted
 * whenever the hotspot stops, fails or is released. Callbacks run on the main looper and capture
 * the generation value current when start was called. Each later start, stop or close raises that
 * counter, so callbacks from a superseded request are ignored or their reservation is closed.
 * After close, start and stop do nothing.
 */
package com.garvano.stereorx.network

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.garvano.stereorx.diagnostics.DiagnosticEvent
import com.garvano.stereorx.diagnostics.DiagnosticField
import com.garvano.stereorx.diagnostics.DiagnosticRecorder
import java.io.Closeable
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

class OperatorLocalNetworkManager(
    context: Context,
    private val diagnostics: DiagnosticRecorder
) : Closeable {
    private val appContext = context.applicationContext
    private val wifiManager = appContext.getSystemService(WifiManager::class.java)
    private val mainHandler = Handler(Looper.getMainLooper())
    private val credentialFile: File = appContext.filesDir.resolve(CREDENTIAL_FILE)
    /**
     * With no WifiManager the state begins as Failed and stays there, because start returns at
     * once when the manager is null.
     */
    private val _state = MutableStateFlow<OperatorLocalNetworkState>(
        if (wifiManager == null) {
            OperatorLocalNetworkState.Failed("This phone cannot create the kit network.")
        } else {
            OperatorLocalNetworkState.Stopped
        }
    )
    val state: StateFlow<OperatorLocalNetworkState> = _state.asStateFlow()

    private var reservation: WifiManager.LocalOnlyHotspotReservation? = null
    /**
     * A callback acts only while this still equals the value it captured, so a stop issued during
     * Starting makes a later onStarted close its reservation and return.
     */
    private var generation: Int = 0
    private var closed = false

    fun start() {
        val manager = wifiManager
        if (closed || manager == null) return
        // A request in flight or a held hotspot is left alone; Stopped and Failed allow a new
        // attempt.
        if (_state.value is OperatorLocalNetworkState.Starting ||
            _state.value is OperatorLocalNetworkState.Active
        ) {
            return
        }
        val requestGeneration = ++generation
        _state.value = OperatorLocalNetworkState.Starting
        record("start_requested")
        try {
            manager.startLocalOnlyHotspot(
                object : WifiManager.LocalOnlyHotspotCallback() {
                    override fun onStarted(value: WifiManager.LocalOnlyHotspotReservation) {
                        // Callbacks from a closed manager or a superseded request are dropped.
                        if (closed || requestGeneration != generation) {
                            // The reservation is closed here because nothing else holds it, so the
                            // hotspot is not left running untracked.
                            value.close()
                            return
                        }
                        val credentials = value.hotspotCredentials()
                        if (credentials == null) {
                            value.close()
                            publishFailure("The phone did not provide usable network credentials.")
                            return
                        }
                        // The reservation is kept so that stop and close can release the hotspot
                        // later.
                        reservation = value
                        // The file is written before Active is published, so an observer reacting
                        // to Active finds the file already present.
                        writePrivateCredentials(credentials)
                        _state.value = OperatorLocalNetworkState.Active(
                            ssid = credentials.ssid,
                            passphrase = credentials.passphrase
                        )
                        record("started", "success")
                    }

                    override fun onStopped() {
                        if (closed || requestGeneration != generation) return
                        reservation = null
                        // The hotspot is gone, so the credential file is removed to match the
                        // Failed state that follows.
                        credentialFile.delete()
                        publishFailure("The phone stopped the kit network.")
                    }

                    override fun onFailed(reason: Int) {
                        if (closed || requestGeneration != generation) return
                        reservation = null
                        credentialFile.delete()
                        publishFailure(operatorNetworkFailureExplanation(reason))
                    }
                },
                mainHandler
            )
        } catch (_: SecurityException) {
            // The exception is mapped to a message asking for Nearby Wi-Fi access; any other
            // runtime exception gets the generic message below.
            publishFailure("Nearby Wi-Fi access is required to create the kit network.")
        } catch (_: RuntimeException) {
            publishFailure("The phone could not create the kit network.")
        }
    }

    fun stop() {
        if (closed) return
        // Raising the generation discards callbacks from any request still in flight before the
        // reservation is released.
        generation += 1
        reservation?.close()
        reservation = null
        credentialFile.delete()
        _state.value = OperatorLocalNetworkState.Stopped
        record("stopped", "success")
    }

    override fun close() {
        if (closed) return
        generation += 1
        reservation?.close()
        reservation = null
        credentialFile.delete()
        // Unlike stop, close publishes no new state and records nothing, so observers keep seeing
        // the last published state.
        closed = true
    }

    private fun publishFailure(message: String) {
        _state.value = OperatorLocalNetworkState.Failed(message)
        // Every failure path, including a hotspot stopped by the phone after it was active, is
        // recorded under the action "start_failed".
        record("start_failed", "failed", message)
    }

    private fun record(action: String, result: String? = null, reason: String? = null) {
        diagnostics.record(
            DiagnosticEvent.LOCAL_NETWORK,
            DiagnosticField.ACTION to action,
            DiagnosticField.RESULT to result,
            DiagnosticField.REASON to reason
        )
    }

    @Suppress("DEPRECATION")
    private fun WifiManager.LocalOnlyHotspotReservation.hotspotCredentials(): HotspotCredentials? {
        val rawSsid: String?
        val rawPassphrase: String?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val configuration = softApConfiguration
            rawSsid = configuration.ssid
            rawPassphrase = configuration.passphrase
        } else {
            val configuration = wifiConfiguration
            rawSsid = configuration?.SSID?.unquotedWifiValue()
            rawPassphrase = configuration?.preSharedKey?.unquotedWifiValue()
        }
        // A missing or blank SSID or passphrase yields null, which onStarted treats as a failure
        // after closing the reservation.
        if (rawSsid.isNullOrBlank() || rawPassphrase.isNullOrBlank()) return null
        return HotspotCredentials(ssid = rawSsid, passphrase = rawPassphrase)
    }

    private fun writePrivateCredentials(credentials: HotspotCredentials) {
        val document = JSONObject()
            .put("ssid", credentials.ssid)
            .put("passphrase", credentials.passphrase)
        // Each successful start overwrites the whole file with a single JSON object holding the
        // ssid and passphrase keys.
        credentialFile.writeText(document.toString())
    }

    private data class HotspotCredentials(val ssid: String, val passphrase: String)

    companion object {
        const val CREDENTIAL_FILE = "operator-network-pilot.json"
    }
}

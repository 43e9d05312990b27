/*
 * Asks the system for the Wi-Fi network named by a preview offer's SSID, BSSID and WPA2
 * passphrase, and passes the system's callbacks on to a LocalNetworkRequestListener. Every stage
 * and failure is logged to the DiagnosticRecorder. request registers one callback and returns an
 * AutoCloseable that unregisters it, and an atomic flag lets that release run once however often
 * close is called.
 */
package com.garvano.stereorx.preview

import android.net.ConnectivityManager
import android.net.MacAddress
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import androidx.annotation.RequiresApi
import com.garvano.stereorx.diagnostics.DiagnosticEvent
import com.garvano.stereorx.diagnostics.DiagnosticField
import com.garvano.stereorx.diagnostics.DiagnosticRecorder
import java.net.HttpURLConnection
import java.util.concurrent.atomic.AtomicBoolean

@RequiresApi(Build.VERSION_CODES.Q)
internal class AndroidLocalNetworkRequestRegistrar(
    private val connectivityManager: ConnectivityManager,
    private val diagnostics: DiagnosticRecorder,
) : LocalNetworkRequestRegistrar {
    override fun request(
        offer: DirectPreviewNetworkOffer,
        listener: LocalNetworkRequestListener,
    ): AutoCloseable {
        // The class is marked for API 29, and this check also throws IllegalStateException if it
        // is still reached on an older device.
        check(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        // MacAddress.fromString throws IllegalArgumentException for a malformed bssid, which
        // reaches the caller before any callback is registered.
        val networkSpecifier = WifiNetworkSpecifier.Builder()
            .setSsid(offer.ssid)
            .setBssid(MacAddress.fromString(offer.bssid))
            .setWpa2Passphrase(offer.psk)
            .build()
        // Dropping NET_CAPABILITY_INTERNET lets the request match a local-only access point that
        // has no internet route.
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .setNetworkSpecifier(networkSpecifier)
            .build()
        val released = AtomicBoolean(false)
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                diagnostics.record(
                    DiagnosticEvent.PREVIEW_LIFECYCLE,
                    DiagnosticField.ACTION to "direct_network_available",
                )
                // The factory opens each URL through this specific Network, so preview traffic
                // uses the direct link and not the default route.
                listener.onAvailable { url ->
                    network.openConnection(url) as HttpURLConnection
                }
            }

            override fun onUnavailable() {
                diagnostics.record(
                    DiagnosticEvent.PREVIEW_FAILURE,
                    DiagnosticField.REASON to "direct_network_unavailable",
                )
                listener.onUnavailable()
            }

            override fun onLost(network: Network) {
                diagnostics.record(
                    DiagnosticEvent.PREVIEW_FAILURE,
                    DiagnosticField.REASON to "direct_network_lost",
                )
                listener.onLost()
            }
        }
        diagnostics.record(
            DiagnosticEvent.PREVIEW_LIFECYCLE,
            DiagnosticField.ACTION to "direct_network_request_registered",
        )
        try {
            // With the 60 000 ms timeout, the system calls onUnavailable if no matching network
            // appears in time.
            connectivityManager.requestNetwork(
                request,
                callback,
                DIRECT_NETWORK_ACQUISITION_TIMEOUT_MS.toInt(),
            )
        } catch (error: RuntimeException) {
            // A SecurityException is logged as a permission denial and any other runtime error as
            // a generic failure, and the error is then rethrown so the caller can choose the
            // result.
            diagnostics.record(
                DiagnosticEvent.PREVIEW_FAILURE,
                DiagnosticField.REASON to if (error is SecurityException) {
                    "direct_network_permission_denied"
                } else {
                    "direct_network_request_failed"
                },
            )
            throw error
        }
        return AutoCloseable {
            if (released.compareAndSet(false, true)) {
                // An error from unregistering is swallowed so it does not escape close, and the
                // release is still logged.
                runCatching { connectivityManager.unregisterNetworkCallback(callback) }
                diagnostics.record(
                    DiagnosticEvent.PREVIEW_LIFECYCLE,
                    DiagnosticField.ACTION to "direct_network_request_released",
                )
            }
        }
    }
}

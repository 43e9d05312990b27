/*
 * Picks the direct-preview acquirer for this device. Below Android 10, or when the
 * ConnectivityManager lookup returns null, it returns UnsupportedDirectPreviewNetworkAcquirer.
 * Otherwise it wraps the application context's ConnectivityManager in a registrar and a callback
 * acquirer.
 */
package com.garvano.stereorx.preview

import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import com.garvano.stereorx.diagnostics.DiagnosticRecorder

fun createDirectPreviewNetworkAcquirer(
    context: Context,
    diagnostics: DiagnosticRecorder,
): DirectPreviewNetworkAcquirer {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        return UnsupportedDirectPreviewNetworkAcquirer
    }
    val connectivityManager = context.applicationContext
        .getSystemService(ConnectivityManager::class.java)
        ?: return UnsupportedDirectPreviewNetworkAcquirer
    return CallbackDirectPreviewNetworkAcquirer(
        AndroidLocalNetworkRequestRegistrar(
            connectivityManager = connectivityManager,
            diagnostics = diagnostics,
        ),
    )
}

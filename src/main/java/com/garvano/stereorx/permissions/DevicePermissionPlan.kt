package com.garvano.stereorx.permissions

import android.Manifest
import android.os.Build

/**
 * Returns the runtime permissions needed before the system will run Bluetooth scanning.
 *
 * Android 12 and newer use the dedicated Bluetooth scan and connect permissions. Android 11 and
 * older rely on location permission.
 */
fun requiredBluetoothPermissions(sdkInt: Int): List<String> {
    return if (sdkInt >= Build.VERSION_CODES.S) {
        listOf(
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
        )
    } else {
        listOf(Manifest.permission.ACCESS_FINE_LOCATION)
    }
}

/**
 * Android 13 and newer use the nearby Wi-Fi permission, 10 to 12 need location, and older versions
 * return an empty list because the direct network path there is unsupported.
 */
fun optionalDirectWifiPermissions(sdkInt: Int): List<String> {
    return when {
        sdkInt >= Build.VERSION_CODES.TIRAMISU -> {
            listOf(Manifest.permission.NEARBY_WIFI_DEVICES)
        }
        sdkInt >= Build.VERSION_CODES.Q -> {
            listOf(
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
            )
        }
        else -> emptyList()
    }
}

fun nearbyAccessAction(
    hasRuntimePermission: Boolean,
    isGranted: Boolean,
    requestCompleted: Boolean,
    canRequestAgain: Boolean,
): NearbyAccessAction = when {
    // Nothing to ask when access is already granted or no runtime permission applies.
    isGranted || !hasRuntimePermission -> NearbyAccessAction.NONE
    // Only a finished request that cannot be shown again sends the user to app settings.
    requestCompleted && !canRequestAgain -> NearbyAccessAction.OPEN_APP_SETTINGS
    else -> NearbyAccessAction.REQUEST_PERMISSION
}

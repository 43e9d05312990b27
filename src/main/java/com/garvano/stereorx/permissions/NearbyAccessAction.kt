/*
 * Lists the three steps the UI can take toward nearby-device access.
 */
package com.garvano.stereorx.permissions

enum class NearbyAccessAction {
    NONE,
    REQUEST_PERMISSION,
    OPEN_APP_SETTINGS,
}

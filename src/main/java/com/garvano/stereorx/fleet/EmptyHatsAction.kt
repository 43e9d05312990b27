/*
 * Declares five action values, one of them a NONE value, with no behaviour attached.
 */
package com.garvano.stereorx.fleet

enum class EmptyHatsAction {
    CONNECT_WIFI,
    START,
    PAUSE,
    RESUME,
    NONE,
}

package com.garvano.stereorx.ui

/**
 * There are three steps, and declaration order sets each ordinal, with NETWORKS first.
 */
internal enum class WifiDialogStep { NETWORKS, CREDENTIALS, RESULTS }

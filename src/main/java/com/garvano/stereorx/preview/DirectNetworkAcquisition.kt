/*
 * These are the possible outcomes of acquiring a direct preview network, and only Acquired carries
 * a PreviewNetworkLease.
 */
package com.garvano.stereorx.preview

sealed interface DirectNetworkAcquisition {
    data class Acquired(val lease: PreviewNetworkLease) : DirectNetworkAcquisition
    data object PermissionDenied : DirectNetworkAcquisition
    data object Unavailable : DirectNetworkAcquisition
    data object Unsupported : DirectNetworkAcquisition
}

/*
 * Lists the operator hat states, from checking through pending stop.
 */
package com.garvano.stereorx.ui

enum class OperatorHatCondition {
    CHECKING,
    READY,
    ATTENTION,
    STARTING,
    RECORDING,
    SAVING,
    STOP_PENDING
}

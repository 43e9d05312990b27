/*
 * Coarse receiver states that pick the operator's headline and main action.
 */
package com.garvano.stereorx.ui

enum class OperatorReceiverCondition {
    RECORDING,
    READY,
    CHECKING,
    NEEDS_ATTENTION,
}

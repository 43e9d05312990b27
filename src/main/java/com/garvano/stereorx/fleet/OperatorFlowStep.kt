/*
 * Enumerates the five named stages that a flow snapshot can record as its current step.
 */
package com.garvano.stereorx.fleet

enum class OperatorFlowStep {
    FIND_HATS,
    NAME_HATS,
    OPERATE,
    MAINTAIN,
    WRAP
}

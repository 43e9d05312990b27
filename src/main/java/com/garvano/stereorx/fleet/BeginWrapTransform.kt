/*
 * Moves the operator flow to the wrap step and drops any keys still awaiting naming.
 */
package com.garvano.stereorx.fleet

import kotlin.collections.emptySet

internal val BeginWrapTransform: (OperatorFlowSnapshot) -> OperatorFlowSnapshot = {
    it.copy(step = OperatorFlowStep.WRAP, namingReceiverKeys = emptySet())
}

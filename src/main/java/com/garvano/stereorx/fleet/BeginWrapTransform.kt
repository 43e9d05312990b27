package com.garvano.stereorx.fleet

import kotlin.collections.emptySet

/**
 * Entering wrap clears any receiver selection carried over from earlier steps.
 */
private val BeginWrapTransform: (OperatorFlowSnapshot) -> OperatorFlowSnapshot = {
    it.copy(step = OperatorFlowStep.WRAP, selectedReceiverKeys = emptySet())
}

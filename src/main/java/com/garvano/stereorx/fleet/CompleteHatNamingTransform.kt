/*
 * Returns the flow to operate, clearing the pre-finding key snapshot and the keys awaiting naming.
 */
package com.garvano.stereorx.fleet

import kotlin.collections.emptySet

internal val CompleteHatNamingTransform: (OperatorFlowSnapshot) -> OperatorFlowSnapshot = {
    it.copy(
        step = OperatorFlowStep.OPERATE,
        existingReceiverKeysBeforeFinding = emptySet(),
        namingReceiverKeys = emptySet(),
    )
}

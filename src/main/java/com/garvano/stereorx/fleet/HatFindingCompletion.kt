/*
 * Finishes hat finding by subtracting the keys known before finding from the selected keys. Any
 * new hats go to naming during a record job and to maintenance otherwise, including when there is
 * no work session.
 */
package com.garvano.stereorx.fleet

import java.util.LinkedHashSet

internal class HatFindingCompletion(
    private val selectedKeys: LinkedHashSet<String>,
    private val fleet: FleetController,
) : (OperatorFlowSnapshot) -> OperatorFlowSnapshot {
    override fun invoke(current: OperatorFlowSnapshot): OperatorFlowSnapshot {
        val newKeys = selectedKeys - current.existingReceiverKeysBeforeFinding
        // With nothing new, for example selected {a} and existing {a}, the snapshot comes back
        // unchanged.
        if (newKeys.isEmpty()) return current
        val job = fleet._activeWorkSession.value?.kind
        return current.copy(
            step = if (job == OperatorJob.RECORD) OperatorFlowStep.NAME_HATS else OperatorFlowStep.MAINTAIN,
            namingReceiverKeys = newKeys,
        )
    }
}

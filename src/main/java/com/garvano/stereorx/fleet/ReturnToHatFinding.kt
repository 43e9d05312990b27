package com.garvano.stereorx.fleet

object ReturnToHatFinding : (OperatorFlowSnapshot) -> OperatorFlowSnapshot {
	/**
	 * Drops pending keys only; sessionKeys are kept, unlike ResumeOperation.
	 */
	override fun invoke(snapshot: OperatorFlowSnapshot): OperatorFlowSnapshot = snapshot.copy(step = OperatorFlowStep.FIND_HATS,
		pendingKeys = emptySet())
}

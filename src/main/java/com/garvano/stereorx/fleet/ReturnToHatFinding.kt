package com.garvano.stereorx.fleet

object ReturnToHatFinding : (OperatorFlowSnapshot) -> OperatorFlowSnapshot {
	/**
	 * Drops naming keys only; existingReceiverKeysBeforeFinding is kept, unlike ResumeOperation.
	 */
	override fun invoke(snapshot: OperatorFlowSnapshot): OperatorFlowSnapshot = snapshot.copy(step = OperatorFlowStep.FIND_HATS,
		namingReceiverKeys = emptySet())
}

package com.garvano.stereorx.fleet

object ResumeOperation : (OperatorFlowSnapshot) -> OperatorFlowSnapshot {
	/**
	 * Only step, existingReceiverKeysBeforeFinding and namingReceiverKeys change; names, collected cards and totals carry over.
	 */
	override fun invoke(snapshot: OperatorFlowSnapshot): OperatorFlowSnapshot = snapshot.copy(step = OperatorFlowStep.OPERATE,
		existingReceiverKeysBeforeFinding = emptySet(), namingReceiverKeys = emptySet())
}

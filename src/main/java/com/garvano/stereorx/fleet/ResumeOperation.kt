package com.garvano.stereorx.fleet

object ResumeOperation : (OperatorFlowSnapshot) -> OperatorFlowSnapshot {
	/**
	 * Only step, sessionKeys and pendingKeys change; names, collected cards and totals carry over.
	 */
	override fun invoke(snapshot: OperatorFlowSnapshot): OperatorFlowSnapshot = snapshot.copy(step = OperatorFlowStep.OPERATE,
		sessionKeys = emptySet(), pendingKeys = emptySet())
}

/*
 * Adds or removes one receiver key in collectedReceiverKeys on a copied snapshot; because it is a
 * set, a repeated add or remove changes nothing.
 */
package com.garvano.stereorx.fleet

class SetCardCollected(private val collected: Boolean, private val receiverKey: String) : (OperatorFlowSnapshot) -> OperatorFlowSnapshot {
	override fun invoke(current: OperatorFlowSnapshot): OperatorFlowSnapshot = current.copy(collectedReceiverKeys = if (collected) current.collectedReceiverKeys + receiverKey else current.collectedReceiverKeys - receiverKey)
}

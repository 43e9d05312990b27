/*
 * Stores the trimmed name for a receiver key, replacing any earlier name for that key.
 */
package com.garvano.stereorx.fleet

class SetPersonName(private val receiverKey: String, private val name: String) : (OperatorFlowSnapshot) -> OperatorFlowSnapshot {
	override fun invoke(current: OperatorFlowSnapshot): OperatorFlowSnapshot = current.copy(personNames = current.personNames + (receiverKey to name.trim()))
}

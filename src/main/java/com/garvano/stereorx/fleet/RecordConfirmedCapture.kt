/*
 * Returns a copied snapshot in which one receiver's confirmed count rises by one and its seconds
 * rise by durationSeconds; a missing key starts from zero, so an absent key with 30 seconds gives
 * a count of 1 and 30 seconds.
 */
package com.garvano.stereorx.fleet

class RecordConfirmedCapture(private val receiverKey: String, private val durationSeconds: Int) : (OperatorFlowSnapshot) -> OperatorFlowSnapshot {
	override fun invoke(current: OperatorFlowSnapshot): OperatorFlowSnapshot = current.copy(
		confirmedRecordingCounts = current.confirmedRecordingCounts + (receiverKey to (current.confirmedRecordingCounts[receiverKey] ?: 0) + 1),
		confirmedRecordingSeconds = current.confirmedRecordingSeconds + (receiverKey to (current.confirmedRecordingSeconds[receiverKey] ?: 0) + durationSeconds),
	)
}

/*
 * Immutable operator-flow state: the current step, person names, receiver key sets, and per-key
 * confirmed recording counts and seconds; every field has an empty default.
 */
package com.garvano.stereorx.fleet

data class OperatorFlowSnapshot(
    val step: OperatorFlowStep = OperatorFlowStep.OPERATE,
    val personNames: Map<String, String> = emptyMap(),
    val collectedReceiverKeys: Set<String> = emptySet(),
    val existingReceiverKeysBeforeFinding: Set<String> = emptySet(),
    val namingReceiverKeys: Set<String> = emptySet(),
    val confirmedRecordingCounts: Map<String, Int> = emptyMap(),
    val confirmedRecordingSeconds: Map<String, Int> = emptyMap()
)

/*
 * Converts operator-flow snapshots to and from JSON strings for storage. Encoding writes each
 * field under a fixed key. Decoding reads each field leniently: it trims names and drops blank
 * entries and negative or non-numeric tallies. It falls back to defaults for a missing or unknown
 * step, or for input that cannot be parsed.
 */
@file:JvmName("OperatorFlowStoreKt")

package com.garvano.stereorx.fleet

import org.json.JSONArray
import org.json.JSONObject

internal fun encodeOperatorFlow(snapshot: OperatorFlowSnapshot): String =
    JSONObject().apply {
        put("step", snapshot.step.name)
        put("person_names", JSONObject().apply {
            // Names are inserted in sorted key order and the key sets below are sorted too, so
            // equal snapshots encode their arrays identically whatever the source collections'
            // iteration order.
            snapshot.personNames.toSortedMap().forEach { (key, value) -> put(key, value) }
        })
        put("collected", JSONArray(snapshot.collectedReceiverKeys.sorted()))
        put("existing_before_finding", JSONArray(snapshot.existingReceiverKeysBeforeFinding.sorted()))
        put("naming_receivers", JSONArray(snapshot.namingReceiverKeys.sorted()))
        put("confirmed_recording_counts", JSONObject(snapshot.confirmedRecordingCounts))
        put("confirmed_recording_seconds", JSONObject(snapshot.confirmedRecordingSeconds))
    }.toString()

// Missing or malformed data yields the default snapshot.
internal fun decodeOperatorFlow(encoded: String?): OperatorFlowSnapshot =
    runCatching {
        if (encoded == null) return OperatorFlowSnapshot()
        val json = JSONObject(encoded)
        val names = json.optJSONObject("person_names") ?: JSONObject()
        val personNames = buildMap {
            val keys = names.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                // Names are trimmed, and an entry whose trimmed value is empty, such as "  ", is
                // dropped rather than stored.
                names.optString(key).trim().takeIf(String::isNotEmpty)?.let { put(key, it) }
            }
        }
        val collected = json.optJSONArray("collected") ?: JSONArray()
        // A missing step reads as an empty string, and an unknown name also makes valueOf throw;
        // both cases fall back to OPERATE, the data class default.
        OperatorFlowSnapshot(
            step = runCatching { OperatorFlowStep.valueOf(json.optString("step")) }
                .getOrDefault(OperatorFlowStep.OPERATE),
            personNames = personNames,
            collectedReceiverKeys = buildSet {
                for (index in 0 until collected.length()) {
                    collected.optString(index).takeIf(String::isNotBlank)?.let(::add)
                }
            },
            existingReceiverKeysBeforeFinding = decodeStringSet(json, "existing_before_finding"),
            namingReceiverKeys = decodeStringSet(json, "naming_receivers"),
            confirmedRecordingCounts = decodeIntMap(json, "confirmed_recording_counts"),
            confirmedRecordingSeconds = decodeIntMap(json, "confirmed_recording_seconds")
        )
    }.getOrDefault(OperatorFlowSnapshot())

/**
 * Reads a JSON string array into a set, treating a missing array as empty and skipping blank
 * entries; duplicate entries collapse into one.
 */
private fun decodeStringSet(json: JSONObject, key: String): Set<String> {
    val values = json.optJSONArray(key) ?: JSONArray()
    return buildSet {
        for (index in 0 until values.length()) {
            values.optString(index).takeIf(String::isNotBlank)?.let(::add)
        }
    }
}

private fun decodeIntMap(json: JSONObject, key: String): Map<String, Int> {
    val values = json.optJSONObject(key) ?: JSONObject()
    return buildMap {
        val names = values.keys()
        while (names.hasNext()) {
            val name = names.next()
            // -1 marks a missing or non-numeric value and negatives are skipped, so
            // {"a":3,"b":-2,"c":"x"} decodes to {a=3}.
            val value = values.optInt(name, -1)
            if (value >= 0) put(name, value)
        }
    }
}

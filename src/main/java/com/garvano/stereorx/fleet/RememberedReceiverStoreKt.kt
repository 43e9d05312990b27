/*
 * Converts remembered receivers to and from a JSON array of address and name objects for
 * preference storage. It also derives the stable key that the store uses to deduplicate them.
 */
@file:JvmName("RememberedReceiverStoreKt")

package com.garvano.stereorx.fleet

import com.garvano.stereorx.ble.ReceiverIdentity

import org.json.JSONArray
import org.json.JSONObject

/** Identity key used to deduplicate remembered receivers beyond their address. */
val RememberedReceiver.stableKey: String
    get() = ReceiverIdentity.stableKey(advertisedName = name, cachedDeviceName = name, address = address)

fun encodeRememberedReceivers(receivers: List<RememberedReceiver>): String =
    JSONArray().apply {
        receivers.forEach { receiver ->
            put(
                JSONObject().apply {
                    put("address", receiver.address)
                    // A missing name is written as JSON null, so decoding can tell it apart from a
                    // string.
                    put("name", receiver.name ?: JSONObject.NULL)
                },
            )
        }
    }.toString()

fun decodeRememberedReceivers(encoded: String): List<RememberedReceiver> =
    runCatching {
        val array = JSONArray(encoded)
        buildList {
            for (index in 0 until array.length()) {
                val item = array.getJSONObject(index)
                // Entries with a blank address are skipped, and duplicate addresses later keep
                // only their first entry.
                val address = item.getString("address").takeIf(String::isNotBlank) ?: continue
                add(
                    RememberedReceiver(
                        address = address,
                        name = if (item.isNull("name")) null else item.getString("name"),
                    ),
                )
            }
        }.distinctBy(RememberedReceiver::address)
    }.getOrDefault(emptyList())

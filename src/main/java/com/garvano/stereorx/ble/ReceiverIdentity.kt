/*
 * Recognises receiver names and derives display names and stable keys from them. It prefers a
 * receiver id found in the advertised name, then one in the cached name, then falls back to the
 * device address.
 */
package com.garvano.stereorx.ble

internal object ReceiverIdentity {
    private const val LEGACY_NAME = "StereoRX"
    private val RECEIVER_ID = Regex("receiver-[0-9]{2}-[0-9]{3}")
    private val DERIVED_ID = Regex("RX-[0-9A-HJKMNP-TV-Z]{8}")

    /**
     * Matches the legacy name in any case, or any string receiverId accepts; null gives false.
     */
    fun isReceiverName(value: String?): Boolean =
        value.equals(LEGACY_NAME, ignoreCase = true) || receiverId(value) != null

    fun displayName(
        advertisedName: String?,
        cachedDeviceName: String?,
        address: String,
    ): String {
        receiverId(advertisedName)?.let { return it }
        receiverId(cachedDeviceName)?.let { return it }
        // Example: address "aa:bb:cc:dd:ee:ff" becomes "EEFF".
        val compactAddress = address
            .filter { it.isLetterOrDigit() }
            .takeLast(4)
            .uppercase()
        // Blank only when the address has no letters or digits.
        return if (compactAddress.isBlank()) {
            LEGACY_NAME
        } else {
            "$LEGACY_NAME · $compactAddress"
        }
    }

    fun stableKey(
        advertisedName: String?,
        cachedDeviceName: String?,
        address: String,
    ): String {
        receiverId(advertisedName)?.let { return "receiver:$it" }
        receiverId(cachedDeviceName)?.let { return "receiver:$it" }
        // The prefixes keep id-based and address-based keys apart. For example, " aa:bb " becomes
        // "ble:AA:BB".
        return "ble:${address.trim().uppercase()}"
    }

    /**
     * Returns ids in normal form, case-insensitively and as a whole-string match. For example, "
     * Receiver-01-234 " gives "receiver-01-234" and "rx-12345678" gives "RX-12345678".
     */
    private fun receiverId(value: String?): String? {
        val trimmed = value?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val lowercase = trimmed.lowercase()
        if (RECEIVER_ID.matches(lowercase)) return lowercase
        val uppercase = trimmed.uppercase()
        return uppercase.takeIf { DERIVED_ID.matches(it) }
    }
}

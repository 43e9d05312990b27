/*
 * Stores one partner code in shared preferences after normalizing and validating it. load treats a
 * blank stored value like a missing one.
 */
package com.garvano.stereorx.fleet

import android.content.Context
import android.content.SharedPreferences
import java.util.Locale

class PartnerCodeStore(context: Context) {
    private val preferences: SharedPreferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    fun load(): String? = preferences.getString(KEY_CODE, null)?.takeIf(String::isNotBlank)

    fun save(code: String): String {
        // For example, " ab12cd " is saved as "AB12CD". Anything other than 6 to 32 ASCII letters
        // or digits throws before writing.
        val normalized = code.trim().uppercase(Locale.ROOT)
        require(normalized.matches(Regex("[A-Z0-9]{6,32}"))) { "Partner code must be 6 to 32 letters or numbers" }
        preferences.edit().putString(KEY_CODE, normalized).apply()
        return normalized
    }

    private companion object {
        const val PREFERENCES = "stereo_ops_partner"
        const val KEY_CODE = "partner_code"
    }
}

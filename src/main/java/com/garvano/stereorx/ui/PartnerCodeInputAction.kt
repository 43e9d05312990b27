package com.garvano.stereorx.ui

import androidx.compose.runtime.MutableState
import java.util.Locale

/**
 * Uppercases the input, keeps only letters and digits, caps it at 32
 * characters and clears the rejection flag.
 */
internal class PartnerCodeInputAction(
    private val code: MutableState<String>,
    private val rejected: MutableState<Boolean>,
) : (String) -> Unit {
    override fun invoke(input: String) {
        // Filtering runs before take(32), so the cap counts only kept characters; isLetterOrDigit
        // also keeps non-ASCII letters.
        code.value = input
            .uppercase(Locale.US)
            .filter { ch -> ch.isLetterOrDigit() }
            .take(32)
        rejected.value = false
    }
}

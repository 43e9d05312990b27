package com.garvano.stereorx.ui

/** Lowercases a name using the root locale. */
internal object LowercaseName : (String) -> String {
    /**
     * The result does not change with the device locale, so Turkish dotted-I rules never apply.
     */
    override fun invoke(name: String): String = name.lowercase()
}

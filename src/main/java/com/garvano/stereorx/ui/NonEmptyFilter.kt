package com.garvano.stereorx.ui

/** Keeps only non-empty names. */
internal object NonEmptyFilter : (String) -> Boolean {
    /**
     * A name of only spaces is not empty and passes unless trimmed first.
     */
    override fun invoke(name: String): Boolean = name.isNotEmpty()
}

/*
 * Holds the options for random password generation: the length, which character classes to
 * include, ambiguity filtering and the symbol set.
 */
package com.dravetro.app.feature.generator

data class GeneratorConfig(
    val length: Int = 16,
    val includeUpper: Boolean = true,
    val includeLower: Boolean = true,
    val includeDigits: Boolean = true,
    val includeSymbols: Boolean = true,
    val excludeAmbiguous: Boolean = false, // يستبعد الأحرف الملتبسة
    val customSymbols: String = "!@#\$%^&*()_+-=[]{}|;:,.<>?/~"
)

package com.dravetro.app.feature.generator

/** UI-level options for the password generator. Maps 1:1 to [GeneratorConfig]. */
data class PasswordOptions(
    val length: Int = 16,
    val includeUppercase: Boolean = true,
    val includeLowercase: Boolean = true,
    val includeDigits: Boolean = true,
    val includeSymbols: Boolean = true,
    val excludeAmbiguous: Boolean = false,
    val symbols: String = PasswordGenerator.SYMBOLS,
) {
    fun toGeneratorConfig(): GeneratorConfig = GeneratorConfig(
        length = length,
        includeUpper = includeUppercase,
        includeLower = includeLowercase,
        includeDigits = includeDigits,
        includeSymbols = includeSymbols,
        excludeAmbiguous = excludeAmbiguous,
        customSymbols = symbols,
    )
}

/*
 * Settings read by generatePassphrase; the defaults give four lowercase French words joined by
 * hyphens, with no digit.
 */
package com.dravetro.app.feature.generator

data class PassphraseConfig(
    val wordCount: Int = 4,
    val separator: String = "-",
    val capitalization: CapitalizationMode = CapitalizationMode.LOWERCASE,
    val digitPlacement: DigitPlacement = DigitPlacement.NONE,
    val language: PassphraseLanguage = PassphraseLanguage.FRENCH
)

/*
 * Callback bound to one fixed language: it marks that language as selected, then regenerates the
 * passphrase with the current word count and separator.
 */
package com.dravetro.app.ui.generator

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

import com.dravetro.app.feature.generator.PassphraseConfig
import com.dravetro.app.feature.generator.PassphraseLanguage
import com.dravetro.app.feature.generator.PasswordGenerator

class PassphraseLanguageAction(
    private val language: PassphraseLanguage,
    private val generator: PasswordGenerator,
    private val passphraseLanguageState: MutableState<PassphraseLanguage>,
    private val wordsCountState: MutableFloatState,
    private val separatorState: MutableState<String>,
    private val generatedPassphraseState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // The selection is written first, so if generating throws, the new language stays selected
        // while the old passphrase remains.
        passphraseLanguageState.value = language
        generatedPassphraseState.value = generator.generatePassphrase(
            PassphraseConfig(
                wordCount = wordsCountState.floatValue.toInt(),
                separator = separatorState.value,
                language = language
            )
        )
    }
}

/*
 * Callback that reads the current word count, separator and language from Compose state at the
 * moment it runs, builds a PassphraseConfig from them and stores the generated passphrase in its
 * output state.
 */
package com.dravetro.app.ui.generator

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

import com.dravetro.app.feature.generator.PassphraseConfig
import com.dravetro.app.feature.generator.PassphraseLanguage
import com.dravetro.app.feature.generator.PasswordGenerator

class GeneratePassphraseAction(
    private val generator: PasswordGenerator,
    private val wordsCountState: MutableFloatState,
    private val separatorState: MutableState<String>,
    private val passphraseLanguageState: MutableState<PassphraseLanguage>,
    private val generatedPassphraseState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        generatedPassphraseState.value = generator.generatePassphrase(
            PassphraseConfig(
                wordCount = wordsCountState.floatValue.toInt(),
                separator = separatorState.value,
                language = passphraseLanguageState.value
            )
        )
    }
}

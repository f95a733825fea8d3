/*
 * Updates the word-count slider state and immediately builds a new passphrase from it plus the
 * current separator and language; unlike the password handlers, it regenerates without any guard.
 */
package com.dravetro.app.ui.generator

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import com.dravetro.app.feature.generator.PassphraseConfig
import com.dravetro.app.feature.generator.PassphraseLanguage
import com.dravetro.app.feature.generator.PasswordGenerator

internal fun onPassphraseWordsChange(
    newWordsCount: Float,
    generator: PasswordGenerator,
    wordsCount: MutableFloatState,
    separator: MutableState<String>,
    passphraseLanguage: MutableState<PassphraseLanguage>,
    generatedPassphrase: MutableState<String>,
) {
    wordsCount.floatValue = newWordsCount
    // toInt truncates the slider value, so 4.9 yields a four-word passphrase.
    generatedPassphrase.value = generator.generatePassphrase(
        PassphraseConfig(
            wordCount = newWordsCount.toInt(),
            separator = separator.value,
            language = passphraseLanguage.value,
        ),
    )
}

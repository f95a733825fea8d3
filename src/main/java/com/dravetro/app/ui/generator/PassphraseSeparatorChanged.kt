/*
 * Stores a new separator and regenerates the passphrase at once, taking word count and language
 * from their current states.
 */
package com.dravetro.app.ui.generator

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import com.dravetro.app.feature.generator.PassphraseConfig
import com.dravetro.app.feature.generator.PassphraseLanguage
import com.dravetro.app.feature.generator.PasswordGenerator

internal fun onPassphraseSeparatorChange(
    newSeparator: String,
    generator: PasswordGenerator,
    separator: MutableState<String>,
    wordsCount: MutableFloatState,
    passphraseLanguage: MutableState<PassphraseLanguage>,
    generatedPassphrase: MutableState<String>,
) {
    separator.value = newSeparator
    // The new separator is passed directly, and the float word count is truncated, so 5.0 gives
    // five words and 5.6 also gives five.
    generatedPassphrase.value = generator.generatePassphrase(
        PassphraseConfig(
            wordCount = wordsCount.floatValue.toInt(),
            separator = newSeparator,
            language = passphraseLanguage.value,
        ),
    )
}

/*
 * Stores the uppercase toggle and regenerates when any character class, including the new value,
 * is enabled.
 */
package com.dravetro.app.ui.generator

import androidx.compose.runtime.MutableState
import com.dravetro.app.feature.generator.PasswordGenerator
import com.dravetro.app.feature.generator.PasswordOptions

internal fun onUppercaseChange(
    newIncludeUppercase: Boolean,
    generator: PasswordGenerator,
    currentOptions: PasswordOptions,
    includeUppercase: MutableState<Boolean>,
    includeLowercase: MutableState<Boolean>,
    includeDigits: MutableState<Boolean>,
    includeSymbols: MutableState<Boolean>,
    generatedPassword: MutableState<String>,
) {
    includeUppercase.value = newIncludeUppercase
    if (newIncludeUppercase || includeLowercase.value || includeDigits.value || includeSymbols.value) {
        // Only the uppercase flag is overridden; other options come from currentOptions. With all
        // four off, the toggle is saved but the old password stays.
        generatedPassword.value = generator.generate(currentOptions.copy(includeUppercase = newIncludeUppercase))
    }
}

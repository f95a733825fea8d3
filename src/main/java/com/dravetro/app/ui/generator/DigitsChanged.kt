/*
 * Saves the digits toggle and regenerates only when at least one class, with the new value, stays
 * enabled.
 */
package com.dravetro.app.ui.generator

import androidx.compose.runtime.MutableState
import com.dravetro.app.feature.generator.PasswordGenerator
import com.dravetro.app.feature.generator.PasswordOptions

internal fun onDigitsChange(
    newIncludeDigits: Boolean,
    generator: PasswordGenerator,
    currentOptions: PasswordOptions,
    includeDigits: MutableState<Boolean>,
    includeUppercase: MutableState<Boolean>,
    includeLowercase: MutableState<Boolean>,
    includeSymbols: MutableState<Boolean>,
    generatedPassword: MutableState<String>,
) {
    includeDigits.value = newIncludeDigits
    // The new value is tested directly rather than through the state just written; copy replaces
    // only the digits flag.
    if (includeUppercase.value || includeLowercase.value || newIncludeDigits || includeSymbols.value) {
        generatedPassword.value = generator.generate(currentOptions.copy(includeDigits = newIncludeDigits))
    }
}

/*
 * Saves the symbols toggle, then regenerates from currentOptions with only that flag replaced.
 */
package com.dravetro.app.ui.generator

import androidx.compose.runtime.MutableState
import com.dravetro.app.feature.generator.PasswordGenerator
import com.dravetro.app.feature.generator.PasswordOptions

internal fun onSymbolsChange(
    newIncludeSymbols: Boolean,
    generator: PasswordGenerator,
    currentOptions: PasswordOptions,
    includeSymbols: MutableState<Boolean>,
    includeUppercase: MutableState<Boolean>,
    includeLowercase: MutableState<Boolean>,
    includeDigits: MutableState<Boolean>,
    generatedPassword: MutableState<String>,
) {
    includeSymbols.value = newIncludeSymbols
    // Example: turning symbols off while the other three state flags are false saves the toggle
    // but skips generate, so the last password remains.
    if (includeUppercase.value || includeLowercase.value || includeDigits.value || newIncludeSymbols) {
        generatedPassword.value = generator.generate(currentOptions.copy(includeSymbols = newIncludeSymbols))
    }
}

/*
 * Saves the lowercase toggle, then regenerates if the new value or any other class flag is on.
 */
package com.dravetro.app.ui.generator

import androidx.compose.runtime.MutableState
import com.dravetro.app.feature.generator.PasswordGenerator
import com.dravetro.app.feature.generator.PasswordOptions

internal fun onLowercaseChange(
    newIncludeLowercase: Boolean,
    generator: PasswordGenerator,
    currentOptions: PasswordOptions,
    includeLowercase: MutableState<Boolean>,
    includeUppercase: MutableState<Boolean>,
    includeDigits: MutableState<Boolean>,
    includeSymbols: MutableState<Boolean>,
    generatedPassword: MutableState<String>,
) {
    includeLowercase.value = newIncludeLowercase
    if (includeUppercase.value || newIncludeLowercase || includeDigits.value || includeSymbols.value) {
        // Generation takes currentOptions with just lowercase replaced; turning the last class off
        // saves the state but skips generation, keeping the old password.
        generatedPassword.value = generator.generate(currentOptions.copy(includeLowercase = newIncludeLowercase))
    }
}

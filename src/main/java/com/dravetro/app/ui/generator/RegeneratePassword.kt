/*
 * Produces a new password from the options as given, and leaves the shown password unchanged when
 * every character class flag is off.
 */
package com.dravetro.app.ui.generator

import androidx.compose.runtime.MutableState
import com.dravetro.app.feature.generator.PasswordGenerator
import com.dravetro.app.feature.generator.PasswordOptions

// Regenerates only while at least one character class is enabled.
internal fun regeneratePassword(
    generator: PasswordGenerator,
    currentOptions: PasswordOptions,
    includeUppercase: MutableState<Boolean>,
    includeLowercase: MutableState<Boolean>,
    includeDigits: MutableState<Boolean>,
    includeSymbols: MutableState<Boolean>,
    generatedPassword: MutableState<String>,
) {
    // The guard reads the four state flags, while generation uses currentOptions exactly as passed
    // in.
    if (includeUppercase.value || includeLowercase.value || includeDigits.value || includeSymbols.value) {
        generatedPassword.value = generator.generate(currentOptions)
    }
}

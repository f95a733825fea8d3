/*
 * Records a new password length and, if at least one character class is enabled, regenerates with
 * that length; otherwise the previous password stays.
 */
package com.dravetro.app.ui.generator

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import com.dravetro.app.feature.generator.PasswordGenerator
import com.dravetro.app.feature.generator.PasswordOptions

internal fun onPasswordLengthChange(
    newLength: Float,
    generator: PasswordGenerator,
    currentOptions: PasswordOptions,
    length: MutableFloatState,
    includeUppercase: MutableState<Boolean>,
    includeLowercase: MutableState<Boolean>,
    includeDigits: MutableState<Boolean>,
    includeSymbols: MutableState<Boolean>,
    generatedPassword: MutableState<String>,
) {
    // The slider value is stored before the guard, so it updates even when no password is
    // generated.
    length.floatValue = newLength
    if (includeUppercase.value || includeLowercase.value || includeDigits.value || includeSymbols.value) {
        generatedPassword.value = generator.generate(currentOptions.copy(length = newLength.toInt()))
    }
}

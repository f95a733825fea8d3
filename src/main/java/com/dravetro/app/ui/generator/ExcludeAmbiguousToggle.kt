/*
 * Callback for a toggle that saves the new exclude-ambiguous flag and at once regenerates the
 * password, so the shown password matches the flag.
 */
package com.dravetro.app.ui.generator

import androidx.compose.runtime.MutableState

import com.dravetro.app.feature.generator.PasswordGenerator
import com.dravetro.app.feature.generator.PasswordOptions

class ExcludeAmbiguousToggle(
    private val generator: PasswordGenerator,
    private val options: PasswordOptions,
    private val excludeAmbiguousState: MutableState<Boolean>,
    private val generatedPasswordState: MutableState<String>
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        excludeAmbiguousState.value = checked
        // Generates from a copy of options with only the flag replaced; options itself is left
        // unchanged.
        generatedPasswordState.value = generator.generate(options.copy(excludeAmbiguous = checked))
    }
}

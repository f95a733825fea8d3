/*
 * Closes the language picker dialog by clearing its visibility flag without changing the current
 * language.
 */
package com.dravetro.app.ui.settings

import androidx.compose.runtime.MutableState

@Suppress("FunctionName")
internal class LanguageDialogDismiss(
    private val showLanguageDialogState: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        showLanguageDialogState.value = false
    }
}

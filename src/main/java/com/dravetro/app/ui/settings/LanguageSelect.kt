/*
 * Applies the language code bound at construction through LocaleHelper after closing the picker.
 */
package com.dravetro.app.ui.settings

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.MutableState
import com.dravetro.app.core.util.LocaleHelper

@Suppress("FunctionName")
internal class LanguageSelect(
    private val context: Context,
    private val code: String,
    private val showLanguageDialogState: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        // The dialog always closes, but the language is set only when the context is an Activity.
        showLanguageDialogState.value = false
        (context as? Activity)?.let { activity ->
            LocaleHelper.setLanguage(activity, code)
        }
    }
}

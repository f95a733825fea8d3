/*
 * Handles a language pick during onboarding by storing the code in shared state and preferences.
 * It then either applies the locale through the activity or moves onboarding to step 1.
 */
package com.dravetro.app.ui.onboarding

import android.app.Activity
import android.content.Context

import com.dravetro.app.core.util.LocaleHelper

class LanguageChosenListener(
    private val prefs: android.content.SharedPreferences,
    private val context: Context,
    private val currentLang: androidx.compose.runtime.MutableState<String>,
    private val currentStep: androidx.compose.runtime.MutableIntState,
) : (String) -> Unit {
    override fun invoke(code: String) {
        currentLang.value = code
        // Marks the initial language choice as made; apply() writes the change asynchronously.
        prefs.edit().putBoolean("initial_lang_chosen", true).apply()
        val activity = context as? Activity
        if (activity != null) {
            // On this path the step counter is left untouched.
            LocaleHelper.setLanguage(activity, code)
        } else {
            // Without an activity, no locale is applied and onboarding simply advances.
            currentStep.value = 1
        }
    }
}

/*
 * Checks the password step before moving on. A password under 8 characters, or one that differs
 * from its confirmation, sets an error message; otherwise the error is cleared and onboarding goes
 * to step 2.
 */
package com.dravetro.app.ui.onboarding

import android.content.Context

import com.dravetro.app.R

class NextStepAction(
    private val context: Context,
    private val password: androidx.compose.runtime.MutableState<String>,
    private val errorMessage: androidx.compose.runtime.MutableState<String?>,
    private val confirmPassword: androidx.compose.runtime.MutableState<String>,
    private val currentStep: androidx.compose.runtime.MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // Length is checked first, so a 5-character entry reports the length error even when the
        // confirmation also differs.
        if (password.value.length < 8) {
            errorMessage.value = context.getString(R.string.onboarding_error_min_length)
        } else if (password.value != confirmPassword.value) {
            errorMessage.value = context.getString(R.string.onboarding_error_mismatch)
        } else {
            errorMessage.value = null
            currentStep.value = 2
        }
    }
}

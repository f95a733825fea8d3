/*
 * Stores each edit of the confirmation field and clears the validation error, the same way the
 * main password field does.
 */
package com.dravetro.app.ui.onboarding

class ConfirmPasswordChangedHandler(
    private val confirmPassword: androidx.compose.runtime.MutableState<String>,
    private val errorMessage: androidx.compose.runtime.MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        confirmPassword.value = it
        errorMessage.value = null
    }
}

/*
 * Each call flips whether the main password field shows its text.
 */
package com.dravetro.app.ui.onboarding

class TogglePasswordVisibility(
    private val passwordVisible: androidx.compose.runtime.MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        passwordVisible.value = !passwordVisible.value
    }
}

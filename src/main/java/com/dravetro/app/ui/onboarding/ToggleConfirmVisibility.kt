/*
 * Flips the confirmation field's visibility flag, apart from the main field's flag.
 */
package com.dravetro.app.ui.onboarding

class ToggleConfirmVisibility(
    private val confirmVisible: androidx.compose.runtime.MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        confirmVisible.value = !confirmVisible.value
    }
}

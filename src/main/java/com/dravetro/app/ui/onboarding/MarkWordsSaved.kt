/*
 * Sets the saved-words flag, which CreateVaultAction turns into the backup reminder setting.
 */
package com.dravetro.app.ui.onboarding

class MarkWordsSaved(
    private val hasSavedWords: androidx.compose.runtime.MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        hasSavedWords.value = true
    }
}

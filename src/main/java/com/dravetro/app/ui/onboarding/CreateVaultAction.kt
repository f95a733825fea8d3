/*
 * Creates the vault from the entered password. It first stores whether a backup reminder stays
 * pending, then asks the view model to create the vault with an AutofillCheck as the follow-up.
 */
package com.dravetro.app.ui.onboarding

import android.content.Context

class CreateVaultAction(
    private val context: Context,
    private val viewModel: OnboardingViewModel,
    private val hasSavedWords: androidx.compose.runtime.MutableState<Boolean>,
    private val password: androidx.compose.runtime.MutableState<String>,
    private val onVaultCreated: () -> Unit,
    private val showAutofillDialog: androidx.compose.runtime.MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Keep a backup reminder pending when the words were not marked as saved
        val prefs = context.getSharedPreferences("dravetro_vault_prefs", Context.MODE_PRIVATE)
        // Written before createVault, so the flag is stored whatever happens next; it is true when
        // the words were not marked saved.
        prefs.edit().putBoolean("pending_backup_reminder", !hasSavedWords.value).apply()

        // When the AutofillCheck runs is up to createVault.
        viewModel.createVault(password.value, context, AutofillCheck(
            context = context,
            onVaultCreated = onVaultCreated,
            showAutofillDialog = showAutofillDialog,
        ))
    }
}

/*
 * Runs after vault creation. If the system reports an enabled autofill service, onboarding
 * finishes through onVaultCreated; otherwise it raises the autofill dialog flag.
 */
package com.dravetro.app.ui.onboarding

import android.content.Context

class AutofillCheck(
    private val context: Context,
    private val onVaultCreated: () -> Unit,
    private val showAutofillDialog: androidx.compose.runtime.MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        val mgr = context.getSystemService(android.view.autofill.AutofillManager::class.java)
        // A null manager counts as no service, so the dialog is shown.
        if (mgr?.hasEnabledAutofillServices() == true) {
            onVaultCreated()
        } else {
            showAutofillDialog.value = true
        }
    }
}

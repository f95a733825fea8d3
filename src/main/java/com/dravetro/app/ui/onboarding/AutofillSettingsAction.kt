/*
 * Returns a click handler that closes the autofill dialog and opens the system autofill-service
 * picker for this package. If that launch throws, it falls back to general settings.
 * onVaultCreated runs in every case.
 */
package com.dravetro.app.ui.onboarding

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

fun AutofillSettingsAction(
    context: Context,
    onVaultCreated: () -> Unit,
    onAutofillDialogChange: (Boolean) -> Unit
) = {
    onAutofillDialogChange(false)
    try {
        val intent = Intent(Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE).apply {
            data = Uri.parse("package:com.dravetro.app")
        }
        context.startActivity(intent)
    } catch (e: Exception) {
        // Fall back to the general settings screen
        try {
            // A second failure is swallowed so onVaultCreated still runs.
            context.startActivity(Intent(Settings.ACTION_SETTINGS))
        } catch (e2: Exception) {}
    }
    onVaultCreated()
}

/*
 * Answers whether the system reports an enabled autofill service, the same test AutofillCheck
 * makes after vault creation; a missing AutofillManager counts as no service.
 */
package com.dravetro.app.ui.onboarding

import android.content.Context
import android.view.autofill.AutofillManager

object SecurityHelper {
    fun isAutofillEnabled(context: Context): Boolean {
        return context.getSystemService(AutofillManager::class.java)?.hasEnabledAutofillServices() == true
    }
}

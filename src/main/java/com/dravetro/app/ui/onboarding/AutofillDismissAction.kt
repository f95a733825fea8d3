/*
 * Returns a lambda that closes the autofill dialog, then calls onDismiss.
 */
package com.dravetro.app.ui.onboarding

fun AutofillDismissAction(
    onDismiss: () -> Unit,
    onAutofillDialogChange: (Boolean) -> Unit
) = {
    onAutofillDialogChange(false)
    onDismiss()
}

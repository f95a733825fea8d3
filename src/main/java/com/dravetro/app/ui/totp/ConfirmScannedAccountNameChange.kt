/*
 * Passes each edit of the confirmation dialog's account field, unchanged, to
 * setConfirmScannedAccountName.
 */
package com.dravetro.app.ui.totp

import androidx.compose.runtime.MutableState

/** Callback nom de compte (confirmation scan). */
internal class ConfirmScannedAccountNameChange(
    private val accountName: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        setConfirmScannedAccountName(accountName, value)
    }
}

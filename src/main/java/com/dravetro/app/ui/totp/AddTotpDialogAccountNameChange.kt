/*
 * Forwards each edit of the add dialog's account field unchanged to setAddTotpDialogAccountName,
 * along with its state holder.
 */
package com.dravetro.app.ui.totp

import androidx.compose.runtime.MutableState

/** Callback onValueChange du champ compte. */
internal class AddTotpDialogAccountNameChange(
    private val accountName: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        setAddTotpDialogAccountName(accountName, value)
    }
}

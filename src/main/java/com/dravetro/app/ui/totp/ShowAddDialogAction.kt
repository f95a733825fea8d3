/*
 * Click handler that passes true for the add dialog flag to setTotpScreenShowAddDialog. It never
 * passes false.
 */
package com.dravetro.app.ui.totp

import androidx.compose.runtime.MutableState

/** onClick : affiche le dialogue d'ajout. */
internal class ShowAddDialogAction(
    private val showAddDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setTotpScreenShowAddDialog(showAddDialog, true)
    }
}

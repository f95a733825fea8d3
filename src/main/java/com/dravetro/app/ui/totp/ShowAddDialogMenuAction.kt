/*
 * Screen-content click handler with the same effect as ShowAddDialogAction: it passes true for the
 * add dialog flag.
 */
package com.dravetro.app.ui.totp

import androidx.compose.runtime.MutableState

/** onClick dans le contenu de l'écran : affiche le dialogue d'ajout. */
internal class ShowAddDialogMenuAction(
    private val showAddDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setTotpScreenShowAddDialog(showAddDialog, true)
    }
}

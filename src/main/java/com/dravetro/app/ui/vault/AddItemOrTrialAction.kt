/*
 * Gates the Vault add button on trial status: an expired trial opens the expiry dialog instead of
 * the add flow.
 */
package com.dravetro.app.ui.vault

import androidx.compose.runtime.MutableState

/**
 * Action au clic sur le bouton d'ajout du Vault, incluant la vérification
 * du statut de la version Essai.
 *
 * === Quoi ? ===
 * Vérifie si la période d'essai est expirée :
 * - Si expirée → affiche le dialog d'essai expiré (bloque l'ajout)
 * - Sinon → navigue vers l'écran d'ajout
 *
 * @param isTrialExpired État courant de l'expiration de l'essai.
 * @param onAddItem Callback de navigation vers l'écran d'ajout.
 * @param showTrialExpiredDialog État du dialog d'essai expiré.
 */
internal class AddItemOrTrialAction(
    private val isTrialExpired: Boolean,
    private val onAddItem: () -> Unit,
    private val showTrialExpiredDialog: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        // isTrialExpired is a plain Boolean captured when the action is built, so the check uses
        // that snapshot. A status change needs a new action instance to take effect.
        if (isTrialExpired) {
            showTrialExpiredDialog.value = true
        } else {
            onAddItem()
        }
    }
}

/*
 * Shows a snackbar asking the user to pick Dravetro in autofill settings, suspending until it is
 * dismissed.
 */
package com.dravetro.app.ui.settings

import androidx.compose.material3.SnackbarHostState

internal suspend fun showAutofillHint(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("Veuillez choisir Dravetro dans Paramètres > Saisie automatique")
}

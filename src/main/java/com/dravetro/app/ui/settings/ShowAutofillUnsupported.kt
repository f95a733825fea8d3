/*
 * Shows a snackbar saying autofill needs Android 8.0 or later, suspending until it is dismissed.
 */
package com.dravetro.app.ui.settings

import androidx.compose.material3.SnackbarHostState

internal suspend fun showAutofillUnsupported(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("La saisie automatique nécessite Android 8.0+")
}

/*
 * Shows a French snackbar confirming that biometrics were enabled, suspending until it is
 * dismissed.
 */
package com.dravetro.app.ui.settings

import androidx.compose.material3.SnackbarHostState

suspend fun biometricEnabledSnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("Biom\u00e9trie activ\u00e9e avec succ\u00e8s")
}

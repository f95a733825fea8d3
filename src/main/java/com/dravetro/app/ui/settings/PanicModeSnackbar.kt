/*
 * Shows a French snackbar confirming that panic-mode settings were updated, suspending until it is
 * dismissed.
 */
package com.dravetro.app.ui.settings

import androidx.compose.material3.SnackbarHostState

suspend fun panicModeSnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("Param\u00e8tres du mode de panique mis \u00e0 jour")
}

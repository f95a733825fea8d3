/*
 * Builds a callback that sets the biometric flag to true, then launches the confirmation snackbar
 * on the given scope.
 */
package com.dravetro.app.ui.settings

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun enableBiometricAction(
    scope: CoroutineScope,
    biometricEnabled: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState
): () -> Unit = {
    biometricEnabled.value = true
    scope.launch {
        // Launching lets the click return without waiting for the snackbar to close.
        biometricEnabledSnackbar(snackbarHostState)
    }
}

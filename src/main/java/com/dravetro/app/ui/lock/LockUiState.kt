/*
 * Immutable state snapshot whose defaults mean not unlocking, not unlocked, no error, no
 * biometrics.
 */
package com.dravetro.app.ui.lock

data class LockUiState(
    val isUnlocking: Boolean = false,
    val errorMessage: String? = null,
    val isUnlocked: Boolean = false,
    val isBiometricAvailable: Boolean = false,
)

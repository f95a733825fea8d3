/*
 * Immutable state snapshot whose defaults mean not unlocking, not unlocked, no error, no
 * biometrics.
 */
package com.dravetro.app.ui.lock

data class LockUiState(
    val isLoading: Boolean = false,
    val error: String? = null,
    val isUnlocked: Boolean = false,
    val biometricAvailable: Boolean = false,
)

/*
 * Stores each password edit and clears any error that is shown.
 */
package com.dravetro.app.ui.lock

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class PasswordInputChanged(
    private val viewModel: LockViewModel,
    private val passwordInputState: MutableState<String>,
    private val uiState: State<LockUiState>
) : (String) -> Unit {
    override fun invoke(value: String) {
        passwordInputState.value = value
        // Skips clearError when no error is shown, so ordinary typing makes no call to the view
        // model.
        if (uiState.value.error != null) {
            viewModel.clearError()
        }
    }
}

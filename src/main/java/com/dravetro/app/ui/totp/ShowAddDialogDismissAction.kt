/*
 * Closes the add dialog by setting its shared visibility state to false.
 */
package com.dravetro.app.ui.totp

import androidx.compose.runtime.MutableState

internal class ShowAddDialogDismissAction(
    private val showAddDialogState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showAddDialogState.value = false
    }
}

/*
 * Opens the recovery dialog by setting its shared visibility flag to true on click.
 */
package com.dravetro.app.ui.lock

import androidx.compose.runtime.MutableState

internal class ShowRecoveryDialogClick(
    private val showRecoveryDialogState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showRecoveryDialogState.value = true
    }
}

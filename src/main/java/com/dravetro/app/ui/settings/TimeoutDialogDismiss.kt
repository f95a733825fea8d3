/*
 * Closes the auto-lock timeout dialog by clearing its visibility flag, leaving the selected
 * timeout unchanged.
 */
package com.dravetro.app.ui.settings

import androidx.compose.runtime.MutableState

@Suppress("FunctionName")
internal class TimeoutDialogDismiss(
    private val showTimeoutDialogState: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        showTimeoutDialogState.value = false
    }
}

/*
 * Applies the auto-lock timeout bound at construction: it updates the on-screen selection, passes
 * the same value to the app-wide AutoLockManager, then closes the dialog.
 */
package com.dravetro.app.ui.settings

import androidx.compose.runtime.MutableState
import com.dravetro.app.DravetroApp
import com.dravetro.app.core.security.AutoLockManager

@Suppress("FunctionName")
internal class TimeoutOptionSelect(
    private val timeout: AutoLockManager.AutoLockTimeout,
    private val selectedTimeoutState: MutableState<AutoLockManager.AutoLockTimeout>,
    private val showTimeoutDialogState: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        selectedTimeoutState.value = timeout
        DravetroApp.autoLockManager.timeout = timeout
        showTimeoutDialogState.value = false
    }
}

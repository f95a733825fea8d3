/*
 * Wraps an unlock request as a plain click handler that sends the current password text and
 * context to the view model.
 */
package com.dravetro.app.ui.lock

import android.content.Context
import androidx.compose.runtime.MutableState

internal class UnlockClick(
    private val viewModel: LockViewModel,
    private val context: Context,
    private val passwordInputState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        viewModel.unlock(passwordInputState.value, context)
    }
}

/*
 * Lets a keyboard action trigger the same password unlock as a button press.
 */
package com.dravetro.app.ui.lock

import android.content.Context
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableState

internal class UnlockOnKeyboardDone(
    private val viewModel: LockViewModel,
    private val context: Context,
    private val passwordInputState: MutableState<String>
) : (KeyboardActionScope) -> Unit {
    /**
     * Ignores the action scope and reads the password state's value at the moment of the key
     * press.
     */
    override fun invoke(keyboardScope: KeyboardActionScope) {
        viewModel.unlock(passwordInputState.value, context)
    }
}

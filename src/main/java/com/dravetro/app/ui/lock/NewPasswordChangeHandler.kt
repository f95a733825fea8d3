/*
 * Handles edits to the new password field: it stores the text and clears any error, so a stale
 * message goes away.
 */
package com.dravetro.app.ui.lock

import androidx.compose.runtime.MutableState

internal class NewPasswordChangeHandler(
    private val newPassword: MutableState<String>,
    private val errorMessage: MutableState<String?>,
) : Function1<String, Unit> {
    override fun invoke(value: String) {
        newPassword.value = value
        errorMessage.value = null
    }
}

/*
 * Handles edits to the confirm password field: it stores the text and clears any error, so an
 * outdated message goes away.
 */
package com.dravetro.app.ui.lock

import androidx.compose.runtime.MutableState

internal class ConfirmPasswordChangeHandler(
    private val confirmPassword: MutableState<String>,
    private val errorMessage: MutableState<String?>,
) : Function1<String, Unit> {
    override fun invoke(value: String) {
        confirmPassword.value = value
        errorMessage.value = null
    }
}

/*
 * Stores each password edit and clears any shown validation error, so a stale message does not
 * linger while typing.
 */
package com.dravetro.app.ui.onboarding

class PasswordChangedHandler(
    private val password: androidx.compose.runtime.MutableState<String>,
    private val errorMessage: androidx.compose.runtime.MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        password.value = it
        errorMessage.value = null
    }
}

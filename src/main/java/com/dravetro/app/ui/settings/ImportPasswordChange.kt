/*
 * Copies each edit of the import password field into shared state, which ImportConfirmClick reads
 * later.
 */
package com.dravetro.app.ui.settings

import androidx.compose.runtime.MutableState

@Suppress("FunctionName")
internal class ImportPasswordChange(
    private val importPasswordState: MutableState<String>
) : (String) -> Unit {

    override fun invoke(password: String) {
        importPasswordState.value = password
    }
}

/*
 * Copies each edit of the export password field into the shared state that the confirm action
 * checks for blankness.
 */
package com.dravetro.app.ui.settings

import androidx.compose.runtime.MutableState

/**
 * Lambda for onValueChange in export password dialog.
 */
internal class ExportPasswordChangeAction(
    private val exportPassword: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(newValue: String) {
        exportPassword.value = newValue
    }
}

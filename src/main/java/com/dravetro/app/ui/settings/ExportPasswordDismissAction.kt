/*
 * Closes the export password dialog by clearing its flag and leaves the typed password as it is.
 */
package com.dravetro.app.ui.settings

import androidx.compose.runtime.MutableState

/**
 * Lambda for onDismiss in export password dialog.
 */
internal class ExportPasswordDismissAction(
    private val showExportPasswordDialog: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        showExportPasswordDialog.value = false
    }
}

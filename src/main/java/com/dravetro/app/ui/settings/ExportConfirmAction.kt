/*
 * Confirms the export password dialog. If the password is blank, nothing happens and the dialog
 * stays open. Otherwise it hides the dialog and opens the create-document launcher with a
 * timestamped suggested filename. The password is not cleared here.
 */
package com.dravetro.app.ui.settings

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Lambda for onConfirm in export password dialog.
 */
internal class ExportConfirmAction(
    private val exportPassword: MutableState<String>,
    private val showExportPasswordDialog: MutableState<Boolean>,
    private val exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
) : Function0<Unit> {
    override fun invoke() {
        if (exportPassword.value.isNotBlank()) {
            showExportPasswordDialog.value = false
            // Suggested filename: dravetro_backup_YYYYMMDD_HHMMSS.dravetro
            val ts = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
            exportLauncher.launch("dravetro_backup_$ts.dravetro")
        }
    }
}

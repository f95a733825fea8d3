/*
 * Renders the backup export row from localized strings; a tap only raises the caller's
 * password-dialog flag, so the export itself is left to whatever observes that state.
 */
package com.dravetro.app.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Upload
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.dravetro.app.R

@Composable
fun LazyItemScope.ExportBackupSettingItem(
    showExportPasswordDialog: MutableState<Boolean>
) {
    // Strings are read during composition, so the labels follow the active locale.
    val exportBackupTitle = stringResource(R.string.settings_export_backup)
    val exportBackupSummary = stringResource(R.string.settings_export_backup_summary)

    SettingsItem(
        icon = Icons.Default.Upload,
        title = exportBackupTitle,
        subtitle = exportBackupSummary,
        onClick = { showExportPasswordDialog.value = true }
    )
}

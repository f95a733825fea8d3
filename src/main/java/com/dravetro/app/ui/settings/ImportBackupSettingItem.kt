/*
 * Renders the backup import row from localized strings; a tap starts the caller-registered
 * document picker instead of importing anything here.
 */
package com.dravetro.app.ui.settings

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.dravetro.app.R

@Composable
fun LazyItemScope.ImportBackupSettingItem(importLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>) {
    val importBackupTitle = stringResource(R.string.settings_import_backup)
    val importBackupSummary = stringResource(R.string.settings_import_backup_summary)

    SettingsItem(
        icon = Icons.Default.Download,
        title = importBackupTitle,
        subtitle = importBackupSummary,
        onClick = { importLauncher.launch(arrayOf("*/*")) }
    )
}

/*
 * Renders the emergency sheet row from localized strings; a tap calls the navigation callback
 * directly rather than toggling a dialog flag, so the caller decides the route.
 */
package com.dravetro.app.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Key
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.dravetro.app.R

@Composable
fun LazyItemScope.EmergencySheetSettingItem(
    onNavigateToEmergencySheet: () -> Unit
) {
    val emergencySheetTitle = stringResource(R.string.settings_show_emergency)
    val emergencySheetSummary = stringResource(R.string.settings_emergency_sheet_summary)

    SettingsItem(
        icon = Icons.Default.Key,
        title = emergencySheetTitle,
        subtitle = emergencySheetSummary,
        onClick = onNavigateToEmergencySheet,
        iconColor = MaterialTheme.colorScheme.error
    )
}

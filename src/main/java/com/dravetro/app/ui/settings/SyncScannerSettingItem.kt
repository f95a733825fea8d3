/*
 * Renders the PC QR-code sync row; tapping only sets the caller-owned dialog flag to true, leaving
 * the dialog and its dismissal to whoever holds that state.
 */
package com.dravetro.app.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun LazyItemScope.SyncScannerSettingItem(
    showSyncScannerDialog: MutableState<Boolean>
) {
    SettingsItem(
        icon = Icons.Default.QrCodeScanner,
        title = "Synchroniser avec le PC (Code QR)",
        subtitle = "Synchroniser le coffre-fort et activer la licence Solo Pro sur votre PC via le réseau Wi-Fi local",
        onClick = { showSyncScannerDialog.value = true }
    )
}

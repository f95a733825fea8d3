/*
 * Renders the license status row, choosing its icon, tint and French subtitle from the license
 * status; a tap opens the activation dialog.
 */
package com.dravetro.app.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.filled.VpnKey
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.dravetro.app.core.license.LicenseManager

@Composable
fun LazyItemScope.LicenseStatusItem(
    licenseStatus: LicenseManager.LicenseStatus,
    showActivationDialog: MutableState<Boolean>
) {
    val icon = if (licenseStatus.isPro) Icons.Default.Verified else Icons.Default.VpnKey
    // This when is used as an expression, so it must cover every LicenseState; adding a new state
    // breaks compilation until it has a subtitle here.
    val subtitle = when (licenseStatus.state) {
        LicenseManager.LicenseState.PRO_ACTIVE -> "Miftahi Pro (Licence Activ\u00e9e \u2713)"
        LicenseManager.LicenseState.TRIAL_ACTIVE ->
            "P\u00e9riode d'essai gratuite : ${licenseStatus.daysRemaining} jour(s) restant(s)"
        LicenseManager.LicenseState.TRIAL_EXPIRED ->
            "P\u00e9riode d'essai expir\u00e9e (Mode D\u00e9mo) \u00b7 Cliquez pour activer"
    }
    // Remembered so the row keeps one callback across recompositions.
    val onClick = remember { showActivationDialogAction(showActivationDialog) }
    // The tint follows isPro, not state, so any non-Pro status is drawn in the theme's error
    // color.
    val tint = if (licenseStatus.isPro) {
        MaterialTheme.colorScheme.primary
    } else {
        MaterialTheme.colorScheme.error
    }
    SettingsItem(icon, "Statut de la licence", subtitle, onClick, tint)
}

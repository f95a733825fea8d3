/*
 * Handles the backup reminder's route to the emergency sheet. In order, it clears the persisted
 * reminder flag, hides the dialog, then navigates to the emergency_sheet route.
 */
package com.dravetro.app.ui.vault

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

/**
 * Action de navigation vers l'écran de feuille d'urgence depuis le rappel de backup.
 *
 * === Comment ? ===
 * 1. Efface le flag `pending_backup_reminder` dans SharedPreferences.
 * 2. Ferme immédiatement le dialog (`showBackupReminder = false`).
 * 3. Navigue vers `emergency_sheet` via le callback de navigation.
 *
 * @param backupPrefs SharedPreferences pour effacer le flag de rappel.
 * @param onNavigate Callback de navigation vers l'écran `emergency_sheet`.
 * @param showBackupReminder État du dialog de rappel (pour le fermer).
 */
internal class EmergencySheetNavigationAction(
    private val backupPrefs: SharedPreferences,
    private val onNavigate: (String) -> Unit,
    private val showBackupReminder: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        // apply updates the preferences in memory at once and writes to disk in the background, so
        // the cleared flag persists without blocking the click.
        backupPrefs.edit().putBoolean("pending_backup_reminder", false).apply()
        // Cleared before navigating, so the dialog state is already false when the route changes.
        showBackupReminder.value = false
        onNavigate("emergency_sheet")
    }
}

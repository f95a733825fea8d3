/*
 * Dismisses the backup reminder without opening the emergency sheet. It performs the same first
 * two steps as EmergencySheetNavigationAction, without the navigation.
 */
package com.dravetro.app.ui.vault

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

/**
 * Action de fermeture du rappel de sauvegarde sans créer la feuille d'urgence.
 *
 * === Comment ? ===
 * 1. Efface `pending_backup_reminder` = false dans SharedPreferences.
 * 2. Ferme immédiatement le dialog.
 *
 * @param backupPrefs SharedPreferences pour effacer le flag.
 * @param showBackupReminder État du dialog de rappel.
 */
internal class DismissBackupReminderAction(
    private val backupPrefs: SharedPreferences,
    private val showBackupReminder: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        // Both reminder actions write this same key, so renaming it means changing both classes.
        backupPrefs.edit().putBoolean("pending_backup_reminder", false).apply()
        showBackupReminder.value = false
    }
}

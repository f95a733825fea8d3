/*
 * Exports the active credentials as an encrypted backup to a Uri the user chose. It reads the
 * credentials on the IO dispatcher and maps them to plaintext backup items. It adds a license
 * snapshot, encrypts everything with the typed export password on the Default dispatcher, then
 * writes the bytes through the content resolver. The isProcessingBackup flag stays true for the
 * whole run and is cleared in finally. Every outcome is reported through the snackbar.
 */
package com.dravetro.app.ui.settings

import android.content.Context
import android.net.Uri
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.dravetro.app.DravetroApp
import com.dravetro.app.R
import com.dravetro.app.core.backup.BackupEngine
import com.dravetro.app.core.backup.VaultBackupItem
import com.dravetro.app.core.crypto.CryptoMemory
import com.dravetro.app.core.license.LicenseManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun exportEncryptedBackup(
    snackbarHostState: SnackbarHostState,
    context: Context,
    isProcessingBackup: MutableState<Boolean>,
    exportPassword: MutableState<String>,
    backupEngine: BackupEngine,
    uri: Uri
) {
    isProcessingBackup.value = true
    try {
        // With no repository it shows a generic error and returns early, and finally still clears
        // the processing flag.
        val repository = DravetroApp.credentialRepository ?: run {
            snackbarHostState.showSnackbar(context.getString(R.string.error_generic))
            return
        }
        val activeList = withContext(Dispatchers.IO) { loadActiveCredentials(repository) }

        // Conversion en liste en clair pour la sauvegarde
        val backupItems = activeList.map { cred ->
            VaultBackupItem(
                id = cred.id,
                title = cred.title,
                username = cred.username,
                passwordPlaintext = cred.passwordPlaintext,
                url = cred.url,
                notes = cred.notesPlaintext,
                totpSecret = cred.totpSecretPlaintext,
                categoryId = cred.category.key,
                isFavorite = cred.isFavorite,
                createdAt = cred.createdAt,
                updatedAt = cred.updatedAt
            )
        }

        // The engine gets a char copy of the password so that copy can be wiped once encryption is
        // done.
        val passwordChars = exportPassword.value.toCharArray()
        
        // Capture de l'état de la licence pour l'inclure dans la sauvegarde
        val licenseSnapshot = LicenseManager.exportLicenseSnapshot(context)

        val encryptedData = withContext(Dispatchers.Default) {
            buildBackupData(backupEngine, backupItems, licenseSnapshot, passwordChars)
        }
        CryptoMemory.wipe(passwordChars)

        withContext(Dispatchers.IO) {
            // A null stream is turned into an exception, which the catch below reports as an
            // export error.
            context.contentResolver.openOutputStream(uri)?.use { outputStream ->
                outputStream.write(encryptedData)
            } ?: throw Exception("Impossible d'ouvrir le flux d'écriture")
        }

        // The password field is cleared only after a successful write, so after a failure the user
        // still has it.
        exportPassword.value = ""
        snackbarHostState.showSnackbar("Sauvegarde chiffrée exportée avec succès (${backupItems.size} comptes)")

    } catch (e: Exception) {
        snackbarHostState.showSnackbar("Erreur d'exportation : ${e.message}")
    } finally {
        isProcessingBackup.value = false
    }
}

/*
 * Confirms a password-protected backup import: it takes the pending file bytes and typed password
 * from Compose state, closes the dialog, then in a coroutine decodes the bundle off the main
 * thread, stores its credentials, restores any license and reports in a snackbar.
 */
package com.dravetro.app.ui.settings

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.dravetro.app.DravetroApp
import com.dravetro.app.core.backup.BackupEngine
import com.dravetro.app.core.backup.VaultBackupItem
import com.dravetro.app.core.crypto.CryptoMemory
import com.dravetro.app.core.license.LicenseManager
import com.dravetro.app.domain.model.Credential
import com.dravetro.app.domain.model.CredentialCategory
import com.dravetro.app.domain.repository.CredentialRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Suppress("FunctionName")
internal class ImportConfirmClick(
    private val scope: CoroutineScope,
    private val pendingImportBytesState: MutableState<ByteArray?>,
    private val importPasswordState: MutableState<String>,
    private val showImportPasswordDialogState: MutableState<Boolean>,
    private val context: Context,
    private val snackbarHostState: SnackbarHostState,
    private val backupEngine: BackupEngine,
    private val licenseRefreshTriggerState: MutableState<Int>
) : () -> Unit {

    override fun invoke() {
        // With no pending file the click does nothing, and the dialog stays open.
        val fileBytes = pendingImportBytesState.value ?: return
        // A separate char copy is taken so the finally block can wipe it after use.
        val pwdChars = importPasswordState.value.toCharArray()
        showImportPasswordDialogState.value = false
        scope.launch {
            try {
                val bundle = withContext(Dispatchers.Default) {
                    backupEngine.importVaultWithLicense(fileBytes, pwdChars)
                }
                val items = bundle.items
                // Without a repository the coroutine returns early, and the finally block still
                // runs.
                val repo = DravetroApp.credentialRepository ?: return@launch
                withContext(Dispatchers.IO) {
                    repo.insertCredentials(items)
                }
                // A non-null message means a license was restored; bumping the trigger lets
                // observers reload license state.
                val licenseMsg = LicenseManager.restoreLicenseFromBackup(context, bundle.license)
                if (licenseMsg != null) {
                    licenseRefreshTriggerState.value++
                    snackbarHostState.showSnackbar("${items.size} identifiants + $licenseMsg")
                } else {
                    snackbarHostState.showSnackbar("${items.size} identifiants restaurés avec succès !")
                }
            } catch (e: Exception) {
                // Any exception from decoding, inserting or restoring lands here with one generic
                // message.
                snackbarHostState.showSnackbar("Mot de passe incorrect ou sauvegarde corrompue")
            } finally {
                // Always wipe the password and clear the pending import, whatever the outcome
                CryptoMemory.wipe(pwdChars)
                pendingImportBytesState.value = null
                importPasswordState.value = ""
            }
        }
    }
}

/** Stores each restored backup item as a credential under its own id. */
private suspend fun CredentialRepository.insertCredentials(items: List<VaultBackupItem>) {
    items.forEach { item ->
        saveCredential(
            Credential(
                id = item.id,
                title = item.title,
                username = item.username,
                passwordPlaintext = item.passwordPlaintext,
                url = item.url,
                notesPlaintext = item.notes,
                totpSecretPlaintext = item.totpSecret,
                category = CredentialCategory.fromKey(item.categoryId),
                isFavorite = item.isFavorite,
                createdAt = item.createdAt,
                updatedAt = item.updatedAt,
            )
        )
    }
}

/*
 * Reads a chosen import file off the main thread. When it has content, it stores the bytes for the
 * password step and opens the password dialog.
 */
package com.dravetro.app.ui.settings

import android.content.Context
import android.net.Uri
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun importEncryptedBackup(
    snackbarHostState: SnackbarHostState,
    context: Context,
    uri: Uri,
    pendingImportBytes: MutableState<ByteArray?>,
    showImportPasswordDialog: MutableState<Boolean>
) {
    try {
        val bytes = withContext(Dispatchers.IO) {
            readImportBytes(context, uri)
        }
        // A null result (no stream) and a zero-length file both get the same snackbar.
        if (bytes != null && bytes.isNotEmpty()) {
            // The bytes are stored before the dialog flag is set, so the dialog finds them already
            // present.
            pendingImportBytes.value = bytes
            showImportPasswordDialog.value = true
        } else {
            snackbarHostState.showSnackbar("Fichier vide ou illisible")
        }
    } catch (e: Exception) {
        snackbarHostState.showSnackbar("Erreur de lecture du fichier : ${e.message}")
    }
}

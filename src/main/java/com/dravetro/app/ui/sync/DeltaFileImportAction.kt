/*
 * Imports a delta file from the given URI, storing Success and calling onSyncCompleted only when
 * the import worked.
 */
package com.dravetro.app.ui.sync

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

internal class DeltaFileImportAction(
    private val context: Context,
    private val uri: Uri,
    private val onSyncCompleted: () -> Unit,
    private val syncState: MutableState<SyncUiState>
) {
    suspend operator fun invoke() {
        val result = performDeltaFileImport(context, uri)
        if (result.success) {
            syncState.value = SyncUiState.Success(result.syncedCount, result.isProActivated)
            // The callback runs after the state is set, so listeners already see Success.
            onSyncCompleted()
        } else {
            syncState.value = SyncUiState.Error(result.errorMessage ?: "Erreur d'import")
        }
    }
}

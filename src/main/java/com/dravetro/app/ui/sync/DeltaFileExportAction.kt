/*
 * Writes a delta export to the given URI and stores the outcome as Success or Error. Unlike the
 * import, it takes no completion callback, so only syncState shows the outcome.
 */
package com.dravetro.app.ui.sync

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

internal class DeltaFileExportAction(
    private val context: Context,
    private val uri: Uri,
    private val syncState: MutableState<SyncUiState>
) {
    suspend operator fun invoke() {
        val result = performDeltaFileExport(context, uri)
        syncState.value = if (result.success) {
            SyncUiState.Success(result.syncedCount, result.isProActivated)
        } else {
            SyncUiState.Error(result.errorMessage ?: "Erreur d'export")
        }
    }
}

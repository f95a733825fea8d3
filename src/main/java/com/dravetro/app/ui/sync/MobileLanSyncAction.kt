/*
 * Runs one LAN sync with the given trimmed value and maps the result to a SyncUiState, so the UI
 * leaves the syncing view either way.
 */
package com.dravetro.app.ui.sync

import android.content.Context

import androidx.compose.runtime.MutableState

internal class MobileLanSyncAction(
    private val context: Context,
    private val trimmed: String,
    private val onSyncCompleted: () -> Unit,
    private val syncState: MutableState<SyncUiState>
) {
    suspend operator fun invoke() {
        val result = performMobileLanSync(context, trimmed)
        if (result.success) {
            syncState.value = SyncUiState.Success(result.syncedCount, result.isProActivated, result.transferredLicenseKey)
            // Runs only on success, after Success is stored.
            onSyncCompleted()
        } else {
            // A null message falls back to a fixed default, so Error always carries text.
            syncState.value = SyncUiState.Error(result.errorMessage ?: "Erreur de synchronisation")
        }
    }
}

/*
 * Retries a QR-stream sync with a PIN the user entered, storing Success and calling
 * onSyncCompleted, or storing Error.
 */
package com.dravetro.app.ui.sync

import androidx.compose.runtime.MutableState

import com.dravetro.app.core.sync.QrStreamCodec

internal class QrStreamPinSyncAction(
    private val assembler: QrStreamCodec.QrStreamAssembler,
    private val pin: String,
    private val onSyncCompleted: () -> Unit,
    private val syncState: MutableState<SyncUiState>
) {
    suspend operator fun invoke() {
        val result = performQrStreamSync(assembler, pin)
        if (result.success) {
            syncState.value = SyncUiState.Success(result.syncedCount, result.isProActivated)
            onSyncCompleted()
        } else {
            syncState.value = SyncUiState.Error(result.errorMessage ?: "Erreur flux QR")
        }
    }
}

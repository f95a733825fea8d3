/*
 * Runs a QR-stream sync from an assembled stream without a PIN and maps the result to UI state. A
 * PIN demand is not treated as an error: the assembler is parked so a later action can retry with
 * a PIN.
 */
package com.dravetro.app.ui.sync

import androidx.compose.runtime.MutableState

import com.dravetro.app.core.sync.QrStreamCodec

internal class QrStreamSyncAction(
    private val assembler: QrStreamCodec.QrStreamAssembler,
    private val onSyncCompleted: () -> Unit,
    private val syncState: MutableState<SyncUiState>,
    private val qrPinInput: MutableState<String>,
    private val pendingQrAssembler: MutableState<QrStreamCodec.QrStreamAssembler?>
) {
    suspend operator fun invoke() {
        val result = performQrStreamSync(assembler)
        when {
            result.success -> {
                syncState.value = SyncUiState.Success(result.syncedCount, result.isProActivated)
                onSyncCompleted()
            }
            // Matched on this exact error text. Idle replaces Syncing, the PIN field is cleared,
            // and storing the assembler in pendingQrAssembler is what the PIN retry later needs.
            result.errorMessage == "PIN_REQUIRED" -> {
                syncState.value = SyncUiState.Idle
                qrPinInput.value = ""
                pendingQrAssembler.value = assembler
            }
            else -> {
                syncState.value = SyncUiState.Error(result.errorMessage ?: "Erreur flux QR")
            }
        }
    }
}

/*
 * Click handler for the PIN prompt. It reads the PIN, clears the pending assembler, shows Syncing
 * and then launches the PIN sync in the given scope.
 */
package com.dravetro.app.ui.sync

import androidx.compose.runtime.MutableState

import com.dravetro.app.core.sync.QrStreamCodec

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class QrStreamConfirmAction(
    private val scope: CoroutineScope,
    private val qrPinInput: MutableState<String>,
    private val pendingQrAssembler: MutableState<QrStreamCodec.QrStreamAssembler?>,
    private val syncState: MutableState<SyncUiState>,
    private val assembler: QrStreamCodec.QrStreamAssembler,
    private val onSyncCompleted: () -> Unit
) : () -> Unit {
    override fun invoke() {
        // The PIN is read before launch, so later edits to the field don't change this attempt.
        val pin = qrPinInput.value
        pendingQrAssembler.value = null
        // These state changes run synchronously on click, before the coroutine starts, so the UI
        // reacts at once.
        syncState.value = SyncUiState.Syncing
        scope.launch {
            // Uses the assembler passed to the constructor, not the pending state that was just
            // cleared.
            val result = performQrStreamSync(assembler, pin)
            if (result.success) {
                syncState.value = SyncUiState.Success(result.syncedCount, result.isProActivated)
                onSyncCompleted()
            } else {
                syncState.value = SyncUiState.Error(result.errorMessage ?: "Erreur flux QR")
            }
        }
    }
}

/*
 * Cancels an import from its password dialog: it hides the dialog and drops the pending file bytes
 * and typed password, the same state ImportConfirmClick clears after running.
 */
package com.dravetro.app.ui.settings

import androidx.compose.runtime.MutableState

@Suppress("FunctionName")
internal class ImportDialogDismiss(
    private val showImportPasswordDialogState: MutableState<Boolean>,
    private val pendingImportBytesState: MutableState<ByteArray?>,
    private val importPasswordState: MutableState<String>
) : () -> Unit {

    override fun invoke() {
        showImportPasswordDialogState.value = false
        pendingImportBytesState.value = null
        importPasswordState.value = ""
    }
}

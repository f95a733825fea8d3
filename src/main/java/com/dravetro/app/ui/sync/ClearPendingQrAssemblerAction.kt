/*
 * Click handler that drops the parked QR assembler, cancelling the pending PIN retry without
 * syncing.
 */
package com.dravetro.app.ui.sync

import androidx.compose.runtime.MutableState

import com.dravetro.app.core.sync.QrStreamCodec

internal class ClearPendingQrAssemblerAction(
    private val pendingQrAssembler: MutableState<QrStreamCodec.QrStreamAssembler?>
) : () -> Unit {
    override fun invoke() {
        pendingQrAssembler.value = null
    }
}

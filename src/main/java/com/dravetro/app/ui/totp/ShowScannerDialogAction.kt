/*
 * Click handler that passes true for the scanner dialog flag to setTotpScreenShowScannerDialog. It
 * never passes false.
 */
package com.dravetro.app.ui.totp

import androidx.compose.runtime.MutableState

/** onClick : affiche le dialogue du scanner. */
internal class ShowScannerDialogAction(
    private val showScannerDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setTotpScreenShowScannerDialog(showScannerDialog, true)
    }
}

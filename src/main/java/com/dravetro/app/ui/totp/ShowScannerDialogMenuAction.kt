/*
 * Screen-content click handler with the same effect as ShowScannerDialogAction: it passes true for
 * the scanner dialog flag.
 */
package com.dravetro.app.ui.totp

import androidx.compose.runtime.MutableState

/** onClick dans le contenu de l'écran : affiche le dialogue du scanner. */
internal class ShowScannerDialogMenuAction(
    private val showScannerDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setTotpScreenShowScannerDialog(showScannerDialog, true)
    }
}

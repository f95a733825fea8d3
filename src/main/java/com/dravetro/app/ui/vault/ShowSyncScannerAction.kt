/*
 * Function object that opens the sync scanner dialog by setting the caller-owned state flag to
 * true.
 */
package com.dravetro.app.ui.vault

import androidx.compose.runtime.MutableState

/**
 * Action d'ouverture du dialogue Scanner Sync.
 *
 * === Quoi ? ===
 * S'exécute lors du tap sur l'icône "Scanner Sync" dans la TopAppBar.
 */
internal class ShowSyncScannerAction(private val showSyncScannerDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        // Setting it again while already true changes nothing.
        showSyncScannerDialog.value = true
    }
}

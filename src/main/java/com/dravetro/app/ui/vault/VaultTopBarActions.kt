/*
 * Adds the two Vault top bar buttons. Being a RowScope extension, it can only be called inside a
 * row, such as a top app bar's actions slot. One button opens the sync scanner dialog by setting
 * caller-owned state to true. The other locks the Vault through the caller's callback.
 */
package com.dravetro.app.ui.vault

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Actions de la barre supérieure du Vault (Scanner Sync + Verrouiller).
 *
 * === Comment ? ===
 * - Les [IconButton] sont placés dans la ligne des actions de la TopAppBar.
 * - L'action d'ouverture du Scanner Sync est mémorisée entre les recompositions.
 * - `onLockVault` est invoqué directement sans lambda intermédiaire.
 *
 * @param onLockVault Action de verrouillage du Vault.
 * @param showSyncScannerDialog État du dialogue Scanner Sync.
 */
@Composable
internal fun RowScope.VaultTopBarActions(
    onLockVault: () -> Unit,
    showSyncScannerDialog: MutableState<Boolean>
) {
    // remember without keys keeps the action built on first composition across recompositions,
    // giving IconButton a stable onClick. It stays bound to the MutableState seen on that first
    // composition.
    IconButton(
        onClick = remember { ShowSyncScannerAction(showSyncScannerDialog) }
    ) {
        // contentDescription labels this icon-only button for accessibility services.
        Icon(Icons.Default.QrCodeScanner, contentDescription = "Scanner Sync")
    }
    // The caller's lambda is passed straight through, so all locking logic stays with the caller.
    IconButton(
        onClick = onLockVault
    ) {
        Icon(Icons.Default.Lock, contentDescription = "Verrouiller")
    }
}

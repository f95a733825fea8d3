/*
 * Packages the TOTP save flow as a two-argument callback, so UI code can pass it wherever a
 * (String, String) -> Unit handler is expected.
 */
package com.dravetro.app.ui.totp

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.dravetro.app.feature.totp.TotpConfig

import kotlinx.coroutines.CoroutineScope

internal class SaveTotpEntryAction(
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
    private val isSavingTotpState: MutableState<Boolean>,
    private val showAddDialogState: MutableState<Boolean>,
    private val scannedConfigToConfirmState: MutableState<TotpConfig?>,
) : (String, String) -> Unit {
    /**
     * Forwards both arguments unchanged, with secret passed on as totpSecret; the scope and the
     * four state holders go through as given, so saveTotpEntry works on the same state the caller
     * owns.
     */
    override fun invoke(accountName: String, secret: String) {
        saveTotpEntry(
            scope = scope,
            snackbarHostState = snackbarHostState,
            isSavingTotpState = isSavingTotpState,
            showAddDialogState = showAddDialogState,
            scannedConfigToConfirmState = scannedConfigToConfirmState,
            accountName = accountName,
            totpSecret = secret,
        )
    }
}

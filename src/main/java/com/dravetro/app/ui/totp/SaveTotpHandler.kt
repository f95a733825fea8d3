/*
 * Passes the confirmation dialog's save callback to saveTotpEntry. It hands over the
 * shared saving flag, add-dialog flag and pending config together with the typed name and secret.
 */
package com.dravetro.app.ui.totp

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.dravetro.app.feature.totp.TotpConfig
import kotlinx.coroutines.CoroutineScope

/** Confirme l'enregistrement d'une entrée TOTP depuis le dialogue de confirmation. */
internal class SaveTotpHandler(
	private val scannedConfigToConfirm: MutableState<TotpConfig?>,
	private val scope: CoroutineScope,
	private val snackbarHostState: SnackbarHostState,
	private val isSavingTotp: MutableState<Boolean>,
	private val showAddDialog: MutableState<Boolean>,
) : (String, String) -> Unit {
	override fun invoke(accountName: String, secretKey: String) {
		// The account comes from the pending scanned config, not from the dialog. With no pending
		// config it becomes an empty string.
		val account = scannedConfigToConfirm.value?.account
		saveTotpEntry(
			scope, snackbarHostState, isSavingTotp, showAddDialog,
			scannedConfigToConfirm, accountName, secretKey, account.orEmpty(),
		)
	}
}

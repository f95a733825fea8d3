/*
 * Routes scanned QR text either to a mobile LAN vault sync or to the TOTP add-confirmation flow.
 * Sync progress and results go through the shared sync state. A recognised TOTP key is stored in
 * the pending config state for the dialog to confirm. Failures are shown in a snackbar.
 */
package com.dravetro.app.ui.totp

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.dravetro.app.core.sync.QrSyncPayload
import com.dravetro.app.feature.totp.Base32
import com.dravetro.app.feature.totp.OtpAuthUriParser
import com.dravetro.app.feature.totp.TotpConfig
import com.dravetro.app.ui.sync.SyncUiState
import com.dravetro.app.ui.sync.performMobileLanSync
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Reçoit le texte du QR :
 * - **Payload de sync** → sync mobile-LAN directe.
 * - Sinon → parse comme clé/URI TOTP et ouvre la confirmation.
 */
internal class ScannerResultHandler(
	private val scope: CoroutineScope,
	private val showScannerDialog: MutableState<Boolean>,
	private val syncState: MutableState<SyncUiState>,
	private val context: Context,
	private val scannedConfigToConfirm: MutableState<TotpConfig?>,
	private val snackbarHostState: SnackbarHostState,
) : (String) -> Unit {
	override fun invoke(scannedText: String) {
		// The overlay closes before any parsing, whatever the outcome.
		showScannerDialog.value = false
		val code = scannedText.trim()
		if (QrSyncPayload.isSyncPayload(code)) {
			syncState.value = SyncUiState.Syncing
			// Syncing is set first so the UI shows progress while the suspend sync runs.
			scope.launch {
				val result = performMobileLanSync(context, code)
				if (result.success) {
					syncState.value =
						SyncUiState.Success(
							count = result.syncedCount,
							isPro = result.isProActivated,
							licenseKey = result.transferredLicenseKey,
						)
				} else {
					syncState.value = SyncUiState.Error(result.errorMessage ?: "Erreur inattendue de synchronisation")
				}
			}
		} else {
			try {
				// JSON text is rejected here so that its message steers the user to the sync
				// settings.
				if (code.startsWith("{")) {
					throw IllegalArgumentException(
						"Ce code QR est au format JSON et non un secret 2FA. " +
							"Pour synchroniser votre coffre avec le PC, utilisez l'onglet Réglages > Synchronisation.",
					)
				}
				// The prefix match ignores case.
				val config = if (code.startsWith("otpauth://", true)) {
					OtpAuthUriParser.parse(code)
				} else {
					// Spaces and dashes are stripped and letters uppercased, so "abcd efgh-ijkl"
					// becomes "ABCDEFGHIJKL".
					val clean = code
						.replace(" ", "")
						.replace("-", "")
						.uppercase(Locale.ROOT)
					// The decoded bytes are discarded, so this call only checks the text. An
					// exception from it reaches the catch and the snackbar.
					Base32.decode(clean, false)
					TotpConfig(clean, null, "Compte 2FA")
				}
				scannedConfigToConfirm.value = config
			} catch (e: Exception) {
				// showSnackbar suspends, so it needs a coroutine.
				scope.launch {
					snackbarHostState.showSnackbar("QR Code non reconnu : ${e.message ?: "Format invalide"}")
				}
			}
		}
	}
}

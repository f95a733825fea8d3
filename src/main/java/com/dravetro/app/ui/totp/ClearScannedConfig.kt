/*
 * Cancels a pending scanned entry by setting the shared config to null, which closes the
 * confirmation dialog.
 */
package com.dravetro.app.ui.totp

import androidx.compose.runtime.MutableState
import com.dravetro.app.feature.totp.TotpConfig

/** Annule l'ajout après scan (ferme le dialogue de confirmation). */
internal class ClearScannedConfig(
	private val scannedConfigToConfirm: MutableState<TotpConfig?>,
) : () -> Unit {
	override fun invoke() {
		scannedConfigToConfirm.value = null
	}
}

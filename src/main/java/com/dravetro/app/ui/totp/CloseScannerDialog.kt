/*
 * Hides the camera overlay by setting the shared visibility flag to false.
 */
package com.dravetro.app.ui.totp

import androidx.compose.runtime.MutableState

/** Ferme l'overlay caméra. */
internal class CloseScannerDialog(
	private val showScannerDialog: MutableState<Boolean>,
) : () -> Unit {
	override fun invoke() {
		showScannerDialog.value = false
	}
}

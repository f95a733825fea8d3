/*
 * Resets the shared sync state to Idle, which dismisses the sync result alert.
 */
package com.dravetro.app.ui.totp

import androidx.compose.runtime.MutableState
import com.dravetro.app.ui.sync.SyncUiState

/** Ferme l'alerte de sync et réinitialise l'état. */
internal class ResetSyncState(
	private val syncState: MutableState<SyncUiState>,
) : () -> Unit {
	override fun invoke() {
		syncState.value = SyncUiState.Idle
	}
}

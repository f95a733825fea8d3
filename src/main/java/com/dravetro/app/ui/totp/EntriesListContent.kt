/*
 * Fills the home LazyColumn with one TotpCard per entry, keyed by entry id. It reads the shared
 * entries and clock states inside composition, so a new list or a new second recomposes the items.
 * Each item derives its code, countdown and progress bar from the clock through TotpEngine.
 */
package com.dravetro.app.ui.totp

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.dravetro.app.feature.totp.TotpEngine
import kotlinx.coroutines.CoroutineScope

/** Corps du `LazyColumn` d'accueil : code TOTP, temps restant, puis carte. */
internal class EntriesListContent(
	private val entries: MutableState<List<TotpEntryUi>>,
	private val snackbarHostState: SnackbarHostState,
	private val currentTimeSeconds: MutableState<Long>,
	private val totpEngine: TotpEngine,
	private val scope: CoroutineScope,
) : (LazyListScope) -> Unit {
	override fun invoke(lazyColumn: LazyListScope) {
		val list = entries.value
		val key = { e: TotpEntryUi -> e.id }
		val contentType = { _: TotpEntryUi -> null }
		// Keys come from entry ids, so ids must be unique in the list, because Compose rejects
		// duplicate keys. The lambdas index into the list captured above, so they stay consistent
		// for this pass.
		lazyColumn.items(
			count = list.size,
			key = { idx: Int -> key(list[idx]) },
			contentType = { idx: Int -> contentType(list[idx]) },
		) { index ->
			val entry = list[index]
			val time = currentTimeSeconds.value
			// Keyed on the current second and the secret, the code is recomputed at each clock
			// tick or secret change and reused otherwise.
			val code = remember(time, entry.secretBase32) {
				try {
					// Any failure while generating, such as a malformed secret, shows six dashes
					// on that card instead of breaking the list.
					totpEngine.generateCode(entry.secretBase32, currentTimeSeconds.value, entry.periodSeconds)
				} catch (_: Throwable) {
					"------"
				}
			}
			val remaining = remember(time, entry.periodSeconds) {
				totpEngine.timeRemainingSeconds(entry.periodSeconds, currentTimeSeconds.value)
			}
			// For example, 12 seconds left in a 30-second period gives a progress of 0.4.
			val progress = remaining.toFloat() / entry.periodSeconds.toFloat()
			TotpCard(
				entry = entry,
				code = code,
				remainingSeconds = remaining,
				progress = progress,
				snackbarHostState = snackbarHostState,
				onDelete = DeleteTotpEntryAction(scope, entry),
			)
		}
	}
}

/*
 * Turns each emitted credential list into TOTP screen entries. On every emission it replaces the
 * whole list in the shared state.
 */
package com.dravetro.app.ui.totp

import androidx.compose.runtime.MutableState
import com.dravetro.app.domain.model.Credential
import kotlinx.coroutines.flow.FlowCollector

/** Collecteur du flux : garde les identifiants avec secret TOTP et les convertit en entrées UI. */
internal class TotpEntriesCollector(
    private val entries: MutableState<List<TotpEntryUi>>,
) : FlowCollector<List<Credential>> {
    override suspend fun emit(value: List<Credential>) {
        // Drops credentials whose TOTP secret is null, empty, or whitespace only.
        val entryCredentials = value.filter { !it.totpSecretPlaintext.isNullOrBlank() }
        val uiEntries = entryCredentials.map { credential ->
            TotpEntryUi(
                id = credential.id,
                accountName = if (credential.username.isNotBlank()) {
                    "${credential.title} (${credential.username})"
                } else {
                    credential.title
                },
                secretBase32 = credential.totpSecretPlaintext.orEmpty(),
            )
        }
        setTotpScreenEntries(entries, uiEntries)
    }
}

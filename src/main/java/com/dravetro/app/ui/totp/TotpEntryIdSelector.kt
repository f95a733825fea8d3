/*
 * Maps a TotpEntryUi to its id string, for use as a list key.
 */
package com.dravetro.app.ui.totp

/** Clé de liste : identifiant de l'entrée. */
private object TotpEntryIdSelector : (TotpEntryUi) -> String {
    override fun invoke(entry: TotpEntryUi) = entry.id
}

/*
 * Supplies the save button's content as a composable RowScope lambda. It shows an in-progress
 * label while isSaving is true and the localized save string otherwise.
 */
package com.dravetro.app.ui.totp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.dravetro.app.R

/** Contenu du bouton d’enregistrement (texte selon isSaving). */
internal class AddTotpSaveLabel(
    private val isSaving: Boolean,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text(if (isSaving) "Enregistrement…" else stringResource(R.string.action_save))
    }
}

/*
 * Shows the panic PIN settings row, whose subtitle depends on whether DecoyVaultManager reports
 * the decoy vault as enabled. Tapping the row only raises the shared flag that shows the panic PIN
 * dialog.
 */
package com.dravetro.app.ui.settings

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Shield
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dravetro.app.core.security.DecoyVaultManager

@Composable
fun LazyItemScope.PanicPinItem(
    context: Context,
    showPanicPinDialog: MutableState<Boolean>
) {
    // Read on each recomposition and not kept in state; reading the dialog flag makes closing the
    // dialog recompose this row, so a PIN just set shows at once.
    showPanicPinDialog.value
    val isPanicPinEnabled = DecoyVaultManager.isEnabled(context)
    SettingsItem(
        icon = Icons.Default.Shield,
        title = "Code PIN de Panique (Mode Leurre)",
        subtitle = if (isPanicPinEnabled) "Activé (Ouvre un coffre leurre inoffensif)" else "Désactivé · Définir un code leurre",
        onClick = { showPanicPinDialog.value = true }
    )
}

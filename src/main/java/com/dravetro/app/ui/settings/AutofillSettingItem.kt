/*
 * Shows a settings row saying whether this app's autofill service is active. Tapping it tries to
 * open the system screen for choosing an autofill service. If that fails it opens general
 * settings, and if that also fails it shows a snackbar.
 */
package com.dravetro.app.ui.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.autofill.AutofillManager
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FlashOn
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun LazyItemScope.AutofillSettingItem(
    context: Context,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState
) {
    // Because remember has no keys, this check runs once while the item stays composed, so the
    // subtitle does not update on returning from settings.
    val isAutofillEnabled = remember {
        val afManager = context.getSystemService(AutofillManager::class.java)
        // A missing manager counts as disabled, since null == true is false.
        afManager?.hasEnabledAutofillServices() == true
    }
    SettingsItem(
        icon = Icons.Default.FlashOn,
        title = "Saisie automatique Android",
        subtitle = if (isAutofillEnabled) "Activé (Remplissage et sauvegarde automatique dans les navigateurs)" else "Désactivé · Touchez pour activer dans les paramètres Android",
        onClick = {
            try {
                val intent = Intent("android.settings.REQUEST_SET_AUTOFILL_SERVICE")
                // The package URI tells the system which app's service to propose.
                intent.data = Uri.parse("package:com.dravetro.app")
                context.startActivity(intent)
            } catch (_: Exception) {
                // Fall back to the general settings screen, then to a snackbar if neither can be opened
                try {
                    context.startActivity(Intent("android.settings.SETTINGS"))
                } catch (e: Exception) {
                    // Showing a snackbar suspends, so it runs in the passed coroutine scope rather
                    // than directly in the click callback.
                    scope.launch {
                        showAutofillUnsupported(snackbarHostState)
                    }
                }
            }
        }
    )
}

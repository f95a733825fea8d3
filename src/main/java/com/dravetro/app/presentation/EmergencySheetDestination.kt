/*
 * Renders the emergency sheet destination. It fills the sheet with
 * the vault's recovery words, read with the session's master key, and goes back to the previous
 * entry on back.
 */
package com.dravetro.app.presentation

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.navigation.NavHostController
import com.dravetro.app.DravetroApp
import com.dravetro.app.core.security.VaultKeyManager
import com.dravetro.app.ui.onboarding.EmergencySheetScreen

@Composable
fun EmergencySheetContainer(
    context: Context,
    navController: NavHostController
) {
        // The list starts empty, so the sheet first renders with no words; remember keeps the
        // loaded list across recompositions.
        var mnemonic by remember { mutableStateOf(emptyList<String>()) }
        // Recovery words are only loaded while the session is unlocked
        LaunchedEffect(Unit) {
            // Keyed on Unit, the effect runs once when the destination enters composition, so
            // unlocking later does not reload the words and a locked session leaves the list
            // empty.
            if (DravetroApp.sessionManager.isUnlocked()) {
                val masterKey = DravetroApp.sessionManager.getMasterEncryptionKey()
                mnemonic = VaultKeyManager.getRecoveryMnemonic(context, masterKey)
            }
        }

        EmergencySheetScreen(
            mnemonic = mnemonic,
            onBack = { navController.popBackStack() }
        )
    }

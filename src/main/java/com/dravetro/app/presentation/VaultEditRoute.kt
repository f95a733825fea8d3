/*
 * Shows the edit form for the vault item named by the itemId navigation argument and draws nothing
 * until loadVaultItem hands back the item. The "vault_add" route has no itemId, so it shows the same
 * form empty. On save, the work runs on the IO dispatcher. If the repository is missing or the
 * session is locked, the user is sent to the lock screen. Otherwise the form is stored as a
 * Credential and the route pops itself.
 */
package com.dravetro.app.presentation

import com.dravetro.app.ui.vault.toVaultItemUi
import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dravetro.app.DravetroApp
import com.dravetro.app.domain.model.Credential
import com.dravetro.app.domain.model.CredentialCategory
import com.dravetro.app.ui.vault.VaultAddEditScreen
import com.dravetro.app.ui.vault.VaultItemUi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The add form is the edit form of a route without an itemId. */
@Composable
fun VaultAddScreenContainer(navController: NavHostController) {
    VaultEditScreenContainer(navController = navController)
}

/**
 * Reads the item through the repository on the IO dispatcher and hands it to onLoaded as a
 * VaultItemUi. A blank id, a missing repository or an unknown id hands back null (an empty form);
 * a failed read is logged and onLoaded is not called.
 */
suspend fun loadVaultItem(itemId: String, onLoaded: (VaultItemUi?) -> Unit) {
    val loaded = try {
        withContext(Dispatchers.IO) {
            val repo = DravetroApp.credentialRepository
            if (itemId.isBlank() || repo == null) return@withContext null
            repo.getCredential(itemId)?.toVaultItemUi()
        }
    } catch (e: Exception) {
        if (e is kotlinx.coroutines.CancellationException) throw e
        Log.e("DravetroNavigation", "Failed to load credential", e)
        return
    }
    onLoaded(loaded)
}

@Composable
fun VaultEditScreenContainer(navController: NavHostController) {
        // NavHost provides each destination's back stack entry as its view model store owner.
        val backStackEntry = (LocalViewModelStoreOwner.current as? NavBackStackEntry)
            ?: navController.currentBackStackEntry
        // A missing itemId argument becomes an empty string instead of null, so loadVaultItem is
        // always given a String.
        val itemId = backStackEntry?.arguments?.getString("itemId").orEmpty()
        // This scope is tied to the composition, so a save still in progress is cancelled if the
        // route leaves composition.
        val scope = rememberCoroutineScope()
        var item by remember { mutableStateOf<VaultItemUi?>(null) }
        // Starts as true so nothing is drawn until the load callback runs; if that callback never
        // runs, the route stays blank.
        var hidden by remember { mutableStateOf(true) }

        // Keyed on itemId, so a new id cancels the running load and starts another one.
        LaunchedEffect(itemId) {
            loadVaultItem(itemId) { loaded ->
                item = loaded
                hidden = false
            }
        }

        if (hidden) return

        VaultAddEditScreen(
            initialValue = item,
            onSave = { form ->
                scope.launch(Dispatchers.IO) {
                    try {
                        val repo = DravetroApp.credentialRepository
                        // Vault not ready or locked: go to the lock screen and clear the back stack.
                        if (repo == null || !DravetroApp.sessionManager.isUnlocked()) {
                            // Navigation is switched back to the main dispatcher because this
                            // block runs on IO.
                            withContext(Dispatchers.Main) {
                                navController.navigate("lock") { popUpTo(0) { inclusive = true } }
                            }
                            return@launch
                        }
                        // A blank url, notes or TOTP secret is stored as null, while title,
                        // username and password are kept as they are even when blank.
                        repo.saveCredential(
                            Credential(
                                id = form.id,
                                title = form.title,
                                username = form.username,
                                passwordPlaintext = form.passwordPlaintext,
                                url = form.url.takeIf { it.isNotBlank() },
                                notesPlaintext = form.notes.takeIf { it.isNotBlank() },
                                totpSecretPlaintext = form.totpSecret.takeIf { it.isNotBlank() },
                                category = CredentialCategory.fromKey(form.category),
                                isFavorite = form.isFavorite,
                            )
                        )
                        // The route is popped only after saveCredential returns without throwing.
                        withContext(Dispatchers.Main) {
                            navController.popBackStack()
                        }
                    } catch (e: Throwable) {
                        // Any failure is only logged, and the user stays on the form with no
                        // message.
                        Log.e("DravetroNavigation", "Failed to update credential", e)
                    }
                }
            },
            onBack = { navController.popBackStack() },
        )
}

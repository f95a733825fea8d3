/*
 * Connects the vault screen's actions to navigation: adding, editing by item id through
 * DravetroRoutes, opening a route the screen supplies (bottom bar tabs, emergency sheet), and
 * locking. DravetroNavigation shows it for the "vault" route.
 */
package com.dravetro.app.presentation

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.dravetro.app.DravetroApp
import com.dravetro.app.ui.vault.VaultScreen

@Composable
fun VaultScreenContainer(navController: NavHostController) {
        VaultScreen(
            onAddClick = { navController.navigate("vault_add") },
            onItemClick = { itemId -> navController.navigate(DravetroRoutes.vaultEdit(itemId)) },
            onLockClick = {
                DravetroApp.lockVault()
                navController.navigate("lock") {
                    // The vault is locked before navigating, and popping the vault entry
                    // inclusively leaves no vault screen on the back stack to return to.
                    popUpTo("vault") { inclusive = true }
                }
            },
            onNavigate = { route -> navController.navigate(route) }
        )
}

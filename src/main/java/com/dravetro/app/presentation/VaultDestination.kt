/*
 * Connects the vault screen's actions to navigation: adding, editing by item id through
 * DravetroRoutes, opening a route the screen supplies, and locking.
 */
package com.dravetro.app.presentation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dravetro.app.DravetroApp
import com.dravetro.app.ui.vault.VaultScreen

class VaultDestination(
    private val navController: NavHostController
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {

    @Composable
    override fun invoke(p1: AnimatedContentScope, p2: NavBackStackEntry) {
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
            onSeedClick = { route -> navController.navigate(route) }
        )
    }
}

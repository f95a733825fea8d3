/*
 * Shows the lock screen as a navigation destination and, once unlocked, moves to the route it was
 * given, or to "vault" when that route is null.
 */
package com.dravetro.app.presentation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dravetro.app.ui.lock.LockScreen

class LockDestination(
    private val safeTargetRoute: String?,
    private val navController: NavHostController
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {

    @Composable
    override fun invoke(p1: AnimatedContentScope, p2: NavBackStackEntry) {
        LockScreen(
            onUnlocked = {
                navController.navigate(safeTargetRoute ?: "vault") {
                    // Popping the lock entry itself means back navigation from the target cannot
                    // return to the lock screen.
                    popUpTo("lock") { inclusive = true }
                }
            }
        )
    }
}

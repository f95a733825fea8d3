/*
 * Shows the lock screen as a navigation destination and, once unlocked, moves to the route it was
 * given, or to "vault" when that route is null.
 */
package com.dravetro.app.presentation

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.dravetro.app.ui.lock.LockScreen

@Composable
fun LockScreenContainer(initialTargetRoute: String?, navController: NavHostController) {
        LockScreen(
            onUnlocked = {
                navController.navigate(initialTargetRoute ?: "vault") {
                    // Popping the lock entry itself means back navigation from the target cannot
                    // return to the lock screen.
                    popUpTo("lock") { inclusive = true }
                }
            }
        )
}

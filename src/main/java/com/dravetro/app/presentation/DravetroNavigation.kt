/*
 * Builds the app's Compose navigation graph and decides where the user lands. A one-time check for
 * an existing vault picks the lock or onboarding screen as the start. An optional external target
 * route is filtered against a fixed allowlist and followed only when the session is already
 * unlocked. An auto-lock observer clears the whole back stack and shows the lock screen whenever
 * the lock state turns on.
 */
package com.dravetro.app.presentation

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.dravetro.app.DravetroApp
import com.dravetro.app.core.security.VaultKeyManager
import com.dravetro.app.ui.onboarding.OnboardingScreen
import com.dravetro.app.ui.settings.SettingsScreen

@Composable
fun DravetroNavigation(context: Context, initialTargetRoute: String? = null) {
    val navController = rememberNavController()

    // Because of remember, the check runs once for this composition, so finishing onboarding does
    // not change startRoute afterwards.
    val isVaultInitialized = remember { VaultKeyManager.isVaultInitialized(context) }
    val startRoute = if (isVaultInitialized) "lock" else "onboarding"

    val safeRoutes = setOf("vault", "generator", "totp")
    // Any route outside the set becomes null, for example "settings" or "vault_edit/5", so nothing
    // is navigated to and the lock screen receives null.
    val safeTargetRoute = initialTargetRoute?.takeIf { it in safeRoutes }

    // Keyed on the target, this reruns only when it changes; while locked, the jump is left to the
    // lock screen through its initialTargetRoute.
    LaunchedEffect(safeTargetRoute) {
        if (!safeTargetRoute.isNullOrBlank() && DravetroApp.sessionManager.isUnlocked()) {
            navController.navigate(safeTargetRoute)
        }
    }

    val isLocked by DravetroApp.autoLockManager.isLocked.collectAsState()

    LaunchedEffect(isLocked) {
        // Asked again here, as a vault created by onboarding in this session counts too.
        if (isLocked && VaultKeyManager.isVaultInitialized(context)) {
            val currentRoute = navController.currentDestination?.route
            // A null route means no destination is current yet, and skipping lock and onboarding
            // avoids stacking a second lock screen or interrupting setup.
            if (currentRoute != null && currentRoute != "lock" && currentRoute != "onboarding") {
                navController.navigate("lock") {
                    // Popping up to id 0 inclusively removes every entry, so Back cannot return to
                    // unlocked screens.
                    popUpTo(0) { inclusive = true }
                }
            }
        }
    }

    NavHost(navController = navController, startDestination = startRoute) {
        composable("onboarding") {
            OnboardingScreen(
                onOnboardingComplete = {
                    navController.navigate("vault") {
                        // Drops onboarding from the stack so Back from the vault does not reopen
                        // it.
                        popUpTo("onboarding") { inclusive = true }
                    }
                }
            )
        }
        composable("lock") {
            LockScreenContainer(initialTargetRoute = safeTargetRoute, navController = navController)
        }
        composable("vault") {
            VaultScreenContainer(navController = navController)
        }
        composable("vault_add") {
            VaultAddScreenContainer(navController = navController)
        }
        // A path such as "vault_edit/42" yields the itemId argument "42", the credential's string id.
        composable(
            route = "vault_edit/{itemId}",
            arguments = listOf(androidx.navigation.navArgument("itemId") { type = androidx.navigation.NavType.StringType })
        ) {
            VaultEditScreenContainer(navController = navController)
        }
        composable("generator") {
            PasswordGeneratorScreenContainer(navController = navController)
        }
        composable("totp") {
            TotpScreenContainer(navController = navController)
        }
        composable("audit") {
            AuditScreenContainer(navController = navController)
        }
        composable("settings") {
            SettingsScreen(
                onNavigateBack = { navController.popBackStack() },
                onNavigateToEmergency = { navController.navigate("emergency_sheet") }
            )
        }
        composable("emergency_sheet") {
            EmergencySheetContainer(context = context, navController = navController)
        }
    }
}

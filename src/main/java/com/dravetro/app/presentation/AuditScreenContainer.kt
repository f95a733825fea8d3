/*
 * Shows the security audit screen as a navigation destination; its back button pops the stack and
 * its bottom bar navigates through navController.
 */
package com.dravetro.app.presentation

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.dravetro.app.ui.audit.AuditScreen

@Composable
fun AuditScreenContainer(navController: NavHostController) {
    AuditScreen(onBack = { navController.popBackStack() }, onNavigate = RouteNavigator(navController))
}

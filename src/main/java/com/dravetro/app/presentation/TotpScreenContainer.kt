/*
 * Shows the two-factor codes screen as a navigation destination and passes each route string the
 * screen emits to navController.navigate.
 */
package com.dravetro.app.presentation

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.dravetro.app.ui.totp.TotpScreen

@Composable
fun TotpScreenContainer(
    navController: NavHostController,
) {
    TotpScreen(onNavigate = RouteNavigator(navController))
}

/*
 * Shows the generator screen as a navigation destination and passes each route string the screen
 * emits to navController.navigate.
 */
package com.dravetro.app.presentation

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.dravetro.app.ui.generator.GeneratorScreen

@Composable
fun PasswordGeneratorScreenContainer(
    navController: NavHostController,
) {
    // No navigation options are given, so each route the screen emits is navigated to as is.
    GeneratorScreen(
        onNavigate = { route: String -> navController.navigate(route) },
    )
}

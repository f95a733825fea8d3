/*
 * Shows the generator screen as a navigation destination and passes each route string the screen
 * emits to navController.navigate.
 */
package com.dravetro.app.presentation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dravetro.app.ui.generator.GeneratorScreen

class GeneratorRoute(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedVisibilityScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // No navigation options are given, so each route the screen emits is navigated to as is.
        GeneratorScreen(
            onNavigate = { route -> navController.navigate(route) },
        )
    }
}

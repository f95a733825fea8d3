/*
 * Lets a NavHostController be passed wherever a (String) -> Unit route callback is expected.
 */
package com.dravetro.app.presentation

import androidx.navigation.NavHostController

class RouteNavigator(
    private val navController: NavHostController,
) : (String) -> Unit {
    override fun invoke(route: String) {
        navController.navigate(route)
    }
}

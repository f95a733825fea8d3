/*
 * Wraps a back-stack pop as a suspending function so it can be passed where a coroutine-scoped
 * action returning Boolean is expected.
 */
package com.dravetro.app.presentation

import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope

class PopBackStackCoroutine(
    private val navController: NavHostController
) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean {
        return navController.popBackStack()
    }
}

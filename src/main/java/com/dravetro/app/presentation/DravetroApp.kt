/*
 * Root composable that passes the current context and an optional target route to
 * DravetroNavigation.
 */
package com.dravetro.app.presentation

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

@Composable
fun DravetroApp(targetRoute: String? = null) {
    val context = LocalContext.current
    DravetroNavigation(context = context, initialTargetRoute = targetRoute)
}

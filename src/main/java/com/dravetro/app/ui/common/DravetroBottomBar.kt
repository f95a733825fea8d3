/*
 * Bottom navigation bar shared by the main screens. It lists one NavigationTab per top-level route
 * (vault, generator, two-factor codes, audit, settings), highlights the tab whose route equals
 * selectedRoute and hands the route of any other tab that is tapped to onNavigate.
 */
package com.dravetro.app.ui.common

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.dravetro.app.R

/** The top-level destinations, in the order they appear in the bar. */
internal val navigationTabs = listOf(
    NavigationTab(route = "vault", icon = Icons.Default.Lock, titleRes = R.string.tab_vault),
    NavigationTab(route = "generator", icon = Icons.Default.Key, titleRes = R.string.tab_generator),
    NavigationTab(route = "totp", icon = Icons.Default.Timer, titleRes = R.string.tab_totp),
    NavigationTab(route = "audit", icon = Icons.Default.Shield, titleRes = R.string.tab_audit),
    NavigationTab(route = "settings", icon = Icons.Default.Settings, titleRes = R.string.tab_settings),
)

/**
 * Tapping the tab that is already selected does nothing, so the current screen is not stacked a
 * second time.
 */
@Composable
fun DravetroBottomBar(selectedRoute: String, onNavigate: (String) -> Unit) {
    NavigationBar {
        navigationTabs.forEach { tab ->
            val title = stringResource(tab.titleRes)
            NavigationBarItem(
                selected = tab.route == selectedRoute,
                onClick = { if (tab.route != selectedRoute) onNavigate(tab.route) },
                icon = { Icon(tab.icon, contentDescription = null) },
                label = { Text(title) },
            )
        }
    }
}

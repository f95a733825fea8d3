/*
 * Renders two tabs sharing one integer state: 0 for password mode, 1 for passphrase mode.
 */
package com.dravetro.app.ui.generator

import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

@Composable
internal fun TabsContent(
    selectedTab: MutableIntState,
) {
    // Clicking writes this tab's index into the shared state, which recomposes both tabs.
    Tab(
        selected = selectedTab.intValue == 0,
        onClick = { selectedTab.intValue = 0 },
        text = { Text("Password") },
    )
    Tab(
        selected = selectedTab.intValue == 1,
        onClick = { selectedTab.intValue = 1 },
        text = { Text("Passphrase") },
    )
}

/*
 * Renders the about row, titled with the app name from resources over a fixed version and
 * developer subtitle; a tap opens the developer dialog.
 */
package com.dravetro.app.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Badge
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

import com.dravetro.app.R

@Composable
fun LazyItemScope.DeveloperItem(showDeveloperDialog: MutableState<Boolean>) {
    // The callback is remembered, so each recomposition reuses it.
    SettingsItem(
        Icons.Default.Badge,
        stringResource(R.string.app_name),
        "Version 2.0.6 \u00b7 D\u00e9veloppeur: A. Durand",
        remember { showDeveloperDialogAction(showDeveloperDialog) }
    )
}

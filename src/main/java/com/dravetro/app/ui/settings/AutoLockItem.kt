/*
 * Renders the auto-lock settings row, titled from resources, with the current timeout's localized
 * label as its subtitle; a tap raises the timeout-dialog flag.
 */
package com.dravetro.app.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Timer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

import com.dravetro.app.R
import com.dravetro.app.core.security.AutoLockManager

@Composable
fun LazyItemScope.AutoLockItem(
    selectedTimeout: MutableState<AutoLockManager.AutoLockTimeout>,
    showTimeoutDialog: MutableState<Boolean>
) {
    // remember builds the callback only once, and because it captures the state holder rather than
    // its value, it stays valid across recompositions.
    SettingsItem(
        Icons.Default.Timer,
        stringResource(R.string.settings_autolock),
        getLocalizedLabel(selectedTimeout.value),
        remember { showTimeoutDialogAction(showTimeoutDialog) }
    )
}

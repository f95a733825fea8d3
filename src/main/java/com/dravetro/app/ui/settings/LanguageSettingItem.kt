/*
 * Renders the interface-language row, whose subtitle is the current language name; tapping sets
 * the caller's dialog flag so a language picker can open.
 */
package com.dravetro.app.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Translate
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.dravetro.app.R

@Composable
fun LazyItemScope.LanguageSettingItem(
    currentLangName: String,
    showLanguageDialog: MutableState<Boolean>
) {
    val languageTitle = stringResource(R.string.settings_interface_language)
    SettingsItem(
        icon = Icons.Default.Translate,
        title = languageTitle,
        subtitle = currentLangName,
        onClick = { showLanguageDialog.value = true }
    )
}

/*
 * Describes one navigation destination: its route, icon and string-resource title.
 */
package com.dravetro.app.ui.common

import androidx.annotation.StringRes
import androidx.compose.ui.graphics.vector.ImageVector

data class NavigationTab(val route: String, val icon: ImageVector, @StringRes val titleRes: Int)

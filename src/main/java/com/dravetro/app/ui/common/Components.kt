/*
 * Shared composable lambdas for slot parameters: one empty row content, one back-arrow icon.
 */
package com.dravetro.app.ui.common

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.dravetro.app.R

internal val emptyRowContent: @Composable (RowScope.() -> Unit) = {}

/**
 * AutoMirrored flips the arrow for right-to-left layouts; screen readers announce it as cancel.
 */
internal val cancelNavigationIcon: @Composable () -> Unit = {
    Icon(
        Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = stringResource(R.string.action_cancel)
    )
}

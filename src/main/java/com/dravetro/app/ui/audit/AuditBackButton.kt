/*
 * Wraps a back-navigation callback in a composable icon button; the arrow icon is auto-mirrored,
 * so it flips in right-to-left layouts.
 */
package com.dravetro.app.ui.audit

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.dravetro.app.R

internal class AuditBackButton(private val onBack: () -> Unit) {
    @Composable
    fun Content() {
        // Each tap calls the stored callback directly, and the accessibility label comes from
        // string resources.
        IconButton(onClick = onBack) {
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = stringResource(R.string.action_back),
            )
        }
    }
}

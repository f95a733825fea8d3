/*
 * Renders a back-arrow icon button that invokes onBack when tapped.
 */
package com.dravetro.app.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
fun BackIcon(onBack: () -> Unit) {
    IconButton(onClick = onBack) {
        // A null contentDescription leaves this button without an accessibility label.
        Icon(Icons.Default.ArrowBack, contentDescription = null)
    }
}

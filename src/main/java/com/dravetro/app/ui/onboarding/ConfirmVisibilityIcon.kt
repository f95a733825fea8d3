/*
 * Draws the trailing eye icon for the confirmation field, following the same rule as the password
 * field icon.
 */
package com.dravetro.app.ui.onboarding

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

// ─── ICÔNE DE VISIBILITÉ (confirm field) ─────────────────────────────
@Composable
fun ConfirmVisibilityIcon(confirmVisible: Boolean) {
    // visibleness decides the icon: a crossed-out eye while the text is shown, an open eye while
    // it is hidden. No content description is set.
    Icon(
        imageVector = if (confirmVisible) Icons.Default.VisibilityOff else Icons.Default.Visibility,
        contentDescription = null
    )
}

/*
 * Draws the trailing eye icon for the password field, chosen from the visibility flag it is given.
 */
package com.dravetro.app.ui.onboarding

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

// ─── ICÔNE DE VISIBILITÉ (password field) ────────────────────────────
@Composable
fun PasswordVisibilityIcon(passwordVisible: Boolean) {
    // While the text is visible it shows the crossed-out eye, otherwise the open eye. No content
    // description is given.
    Icon(
        imageVector = if (passwordVisible) Icons.Default.VisibilityOff else Icons.Default.Visibility,
        contentDescription = null
    )
}

/*
 * Icon button that flips a shared password-visibility flag on each click; its icon reflects the
 * current state.
 */
package com.dravetro.app.ui.lock

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class VisibilityToggleButton(
    private val passwordVisible: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        IconButton(
            onClick = { passwordVisible.value = !passwordVisible.value },
        ) {
            Icon(
                imageVector = if (passwordVisible.value) {
                    Icons.Default.VisibilityOff
                } else {
                    Icons.Default.Visibility
                },
                contentDescription = null,
            )
        }
    }
}

/*
 * Draws an icon button that flips a shared password-visibility flag. The icon and spoken
 * description show the action a tap will take.
 */
package com.dravetro.app.ui.lock

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.dravetro.app.R

@Composable
internal fun PasswordVisibilityToggleButton(passwordVisible: MutableState<Boolean>) {
    val hideDesc = stringResource(R.string.lock_visibility_hide)
    val showDesc = stringResource(R.string.lock_visibility_show)
    // remember keeps one click lambda across recompositions. Because the lambda captures the
    // MutableState object, it always toggles the current value.
    IconButton(onClick = remember { { passwordVisible.value = !passwordVisible.value } }) {
        Icon(
            imageVector = if (passwordVisible.value) Icons.Default.VisibilityOff else Icons.Default.Visibility,
            contentDescription = if (passwordVisible.value) hideDesc else showDesc
        )
    }
}

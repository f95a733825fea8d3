/*
 * Renders the label of a recovery reset button inside a Row. While the shared processing flag is
 * true, a small spinner in the theme's onPrimary color is shown before the label.
 */
package com.dravetro.app.ui.lock

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dravetro.app.R

internal class VaultRecoveryDialogButtonContent(
    private val isProcessing: MutableState<Boolean>,
) {
    @Composable
    operator fun RowScope.invoke() {
        // The flag is read during composition, so when other code sets it, this content recomposes
        // and the spinner and spacer appear or disappear together.
        if (isProcessing.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = MaterialTheme.colorScheme.onPrimary,
                strokeWidth = 2.dp,
            )
            // Keeps 8 dp between the spinner and the label, and is left out along with the
            // spinner.
            Spacer(Modifier.width(8.dp))
        }
        Text(stringResource(R.string.recovery_action_reset))
    }
}

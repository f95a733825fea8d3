/*
 * Renders a one-row trial reminder with a clock icon, two lines of text showing
 * licenseStatus.daysRemaining, an activate button and a close button. The banner keeps no state of
 * its own. Its two buttons only set the caller's MutableState flags to true:
 * showTrialExpiredDialog when activating and isReminderDismissed when closing. The caller reads
 * those flags on recomposition to open the dialog or drop the banner. The class is itself a
 * composable ColumnScope extension function, so an instance can be passed wherever column content
 * is expected (called as banner(this) from a column's content).
 */
package com.dravetro.app.ui.vault

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.dravetro.app.core.license.LicenseManager

internal class VaultTrialBanner(
    private val licenseStatus: LicenseManager.LicenseStatus,
    private val showTrialExpiredDialog: MutableState<Boolean>,
    private val isReminderDismissed: MutableState<Boolean>
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(cardScope: ColumnScope) {
        // The padding goes on the row, so every child sits 12dp in from the sides and 8dp from the
        // top and bottom.
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A null contentDescription makes the clock purely decorative for accessibility, so
            // the text beside it carries the meaning.
            Icon(
                imageVector = Icons.Default.Schedule,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onTertiaryContainer,
                modifier = Modifier
            )
            Spacer(modifier = Modifier.width(8.dp))
            // weight(1f) comes from the enclosing Row's scope. The text column takes all the width
            // left after the icon, spacers and buttons, which keeps both buttons pushed to the
            // end.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // daysRemaining is inserted as is, with no plural handling beyond the fixed
                // "jour(s)". For example, 3 gives "… dans 3 jour(s)", and 0 is shown as 0.
                Text(
                    text = "Fin de l'essai dans ${licenseStatus.daysRemaining} jour(s)",
                    color = MaterialTheme.colorScheme.onTertiaryContainer,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleSmall,
                    textAlign = null,
                    modifier = Modifier
                )
                Text(
                    text = "Activez Dravetro Pro pour un accès permanent",
                    color = MaterialTheme.colorScheme.onTertiaryContainer,
                    style = MaterialTheme.typography.bodySmall,
                    textAlign = null,
                    modifier = Modifier
                )
            }
            Spacer(modifier = Modifier.width(6.dp))
            // remember has no keys, so this lambda is built on the first composition and reused
            // afterwards. It keeps writing to the MutableState captured at that point, even if a
            // different one is passed later.
            FilledTonalButton(
                onClick = remember { { showTrialExpiredDialog.value = true } },
                modifier = Modifier,
                enabled = true,
                shape = ButtonDefaults.filledTonalShape,
                colors = ButtonDefaults.filledTonalButtonColors(),
                elevation = ButtonDefaults.filledTonalButtonElevation(),
                border = null,
                contentPadding = PaddingValues(
                    horizontal = 10.dp,
                    vertical = 2.dp
                ),
                content = { Text(text = "Activer") }
            )
            // Closing only sets isReminderDismissed. The banner does not remove itself, so it
            // stays on screen until the caller stops composing it.
            IconButton(
                onClick = remember { { isReminderDismissed.value = true } },
                modifier = Modifier.size(28.dp),
                enabled = true,
                colors = IconButtonDefaults.iconButtonColors(),
                content = { Icon(imageVector = Icons.Default.Close, contentDescription = null) }
            )
        }
    }
}

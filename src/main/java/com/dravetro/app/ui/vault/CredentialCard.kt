/*
 * One vault row: the item's title, username and website, a favourite star, copy buttons for the
 * username and the password, and an options menu with edit, favourite and delete. Copies are
 * handed to the callers' actions (which arm the clipboard auto-clear) and confirmed in the shared
 * snackbar host. Tapping the card edits it; once the trial has expired, editing from the menu
 * opens the trial-expired dialog instead.
 */
package com.dravetro.app.ui.vault

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dravetro.app.R
import kotlinx.coroutines.launch

/**
 * Apart from the menu's open flag the card holds no state: every change goes out through the
 * callbacks, so the caller owns the item and decides what copy, edit, favourite and delete do.
 * onToggleFavorite and onDelete default to doing nothing, so a caller that leaves them out gets
 * menu entries that only close the menu.
 */
@Composable
internal fun CredentialCard(
    item: VaultItemUi,
    snackbarHostState: SnackbarHostState,
    onEdit: () -> Unit,
    onCopyPassword: () -> Unit,
    onCopyUsername: () -> Unit,
    isTrialExpired: Boolean,
    onShowTrialExpiredDialog: () -> Unit,
    onToggleFavorite: () -> Unit = {},
    onDelete: () -> Unit = {},
) {
    // showSnackbar suspends until the snackbar is dismissed or times out, so it has to run in a
    // coroutine; this scope belongs to the card's composition and is cancelled when the card
    // leaves it, ending any snackbar call it still has pending.
    val scope = rememberCoroutineScope()
    // Open flag of this card's options menu, kept per card by remember; every menu entry sets it
    // back to false before running its action.
    var menuExpanded by remember { mutableStateOf(false) }
    // Both copy buttons show the same message; the copying itself is done by the caller's action,
    // and this text is the card's only feedback.
    val copiedMessage = "Copié !"

    // Taps anywhere on the card that are not on an icon button go to onEdit; the icon buttons
    // consume their own taps, so copying or opening the menu does not also trigger an edit.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp)
            .clickable(onClick = onEdit)
    ) {
        Row(
            modifier = Modifier.padding(start = 16.dp, top = 8.dp, bottom = 8.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1 gives the text column all the width the buttons leave, so long titles,
            // usernames and websites are cut with an ellipsis instead of pushing the buttons off
            // the card.
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Weight with fill = false lets the title shrink and ellipsize when space runs
                    // out but otherwise keeps it only as wide as its text, so the star sits right
                    // after the title rather than at the far end of the row.
                    Text(
                        text = item.title,
                        style = MaterialTheme.typography.titleMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f, fill = false)
                    )
                    // The star only marks favourites; the favourite state is changed from the
                    // menu, not by tapping the star.
                    if (item.isFavorite) {
                        Icon(
                            Icons.Default.Star,
                            contentDescription = stringResource(R.string.field_favorite),
                            tint = MaterialTheme.colorScheme.primary,
                            modifier = Modifier.padding(start = 4.dp)
                        )
                    }
                }
                // Empty username and website lines are left out, so an item with only a title
                // shows as a single line.
                if (item.username.isNotEmpty()) {
                    Text(
                        text = item.username,
                        style = MaterialTheme.typography.bodyMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                if (item.url.isNotEmpty()) {
                    Text(
                        text = item.url,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
            // The username copy button only appears when there is a username; the password button
            // below is shown for every item, even one whose password is empty.
            if (item.username.isNotEmpty()) {
                // onCopyUsername runs first, then the snackbar is started; launch returns at once,
                // so the click handler does not wait for the snackbar to finish.
                IconButton(onClick = {
                    onCopyUsername()
                    scope.launch { snackbarHostState.showSnackbar(copiedMessage) }
                }) {
                    Icon(Icons.Default.Person, contentDescription = stringResource(R.string.field_username))
                }
            }
            IconButton(onClick = {
                onCopyPassword()
                scope.launch { snackbarHostState.showSnackbar(copiedMessage) }
            }) {
                Icon(Icons.Default.ContentCopy, contentDescription = stringResource(R.string.vault_copy_password))
            }
            // Only opens the menu; the menu is placed in the same Row, after this button.
            IconButton(onClick = { menuExpanded = true }) {
                Icon(Icons.Default.MoreVert, contentDescription = stringResource(R.string.vault_options_description))
            }
            // onDismissRequest covers a tap outside the menu or the back key, and only closes the
            // menu.
            DropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }) {
                // The menu closes first in every case, then either the trial-expired dialog or
                // onEdit is called, depending on isTrialExpired as passed in for this composition.
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.vault_edit)) },
                    onClick = {
                        menuExpanded = false
                        if (isTrialExpired) onShowTrialExpiredDialog() else onEdit()
                    }
                )
                // The label follows the item's current isFavorite; onToggleFavorite is not told
                // the new value, so the caller has to flip the state itself.
                DropdownMenuItem(
                    text = {
                        Text(
                            stringResource(
                                if (item.isFavorite) R.string.vault_remove_favorite else R.string.vault_favorite
                            )
                        )
                    },
                    onClick = {
                        menuExpanded = false
                        onToggleFavorite()
                    }
                )
                // Closes the menu, then hands deletion to onDelete; the card shows no confirmation
                // of its own.
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.vault_delete)) },
                    onClick = {
                        menuExpanded = false
                        onDelete()
                    }
                )
            }
        }
    }
}

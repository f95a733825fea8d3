/*
 * The add/edit form of a vault item. It starts from initialValue, or from an empty item with an
 * empty id (so the repository gives it a new id) when there is none, and edits title, username,
 * password, website, notes, category and favourite; the item's TOTP secret is carried over
 * unchanged. Save hands the edited VaultItemUi to onSave and is enabled once the title is not
 * blank; the navigation icon calls onBack.
 */
package com.dravetro.app.ui.vault

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.dravetro.app.R
import com.dravetro.app.domain.model.CredentialCategory
import com.dravetro.app.ui.common.cancelNavigationIcon

/** Category choices of the form, as stored keys with their labels. */
private val formCategories: List<Pair<String, Int>> = listOf(
    CredentialCategory.LOGINS.key to R.string.category_logins,
    CredentialCategory.CARDS.key to R.string.category_cards,
    CredentialCategory.NOTES.key to R.string.category_notes,
    CredentialCategory.APPS.key to R.string.category_apps,
)

/**
 * Builds the form from one start value, so every field and the saved result come from it. Each
 * field lives in its own state, keyed on start, so a different initialValue resets them all at
 * once. On Save the fields are copied over start. The id and any property the form does not edit
 * therefore reach onSave exactly as they came in.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VaultAddEditScreen(
    initialValue: VaultItemUi?,
    onSave: (VaultItemUi) -> Unit,
    onBack: () -> Unit,
) {
    // Keyed on initialValue, so passing a different item (or switching from an item to null)
    // builds a new start, and through it every remember(start) below.
    val start = remember(initialValue) {
        initialValue ?: VaultItemUi(id = "", title = "", username = "", passwordPlaintext = "")
    }
    // Each remember(start) drops what was typed when start changes, so an edit in progress is
    // replaced by the new item's values rather than mixed with them.
    var title by remember(start) { mutableStateOf(start.title) }
    var username by remember(start) { mutableStateOf(start.username) }
    var password by remember(start) { mutableStateOf(start.passwordPlaintext) }
    var url by remember(start) { mutableStateOf(start.url) }
    var notes by remember(start) { mutableStateOf(start.notes) }
    // Runs the stored category through CredentialCategory.fromKey and keeps the resulting key. The
    // value compared with the chip keys further down is then a key that enum yields, not the raw
    // stored text.
    var category by remember(start) { mutableStateOf(CredentialCategory.fromKey(start.category).key) }
    var isFavorite by remember(start) { mutableStateOf(start.isFavorite) }
    // Not keyed on start, so the show/hide choice outlives a change of item; it starts hidden each
    // time the screen enters composition.
    var passwordVisible by remember { mutableStateOf(false) }

    // Save is enabled only when the title has a non-whitespace character: "  " keeps it disabled,
    // while " Bank " enables it and is saved untrimmed. The copy keeps start's other values, so an
    // edit keeps its id.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        stringResource(
                            if (initialValue == null) R.string.vault_add_title else R.string.vault_edit_title
                        )
                    )
                },
                navigationIcon = { IconButton(onClick = onBack, content = cancelNavigationIcon) },
                actions = {
                    TextButton(
                        enabled = title.isNotBlank(),
                        onClick = {
                            onSave(
                                start.copy(
                                    title = title,
                                    username = username,
                                    passwordPlaintext = password,
                                    url = url,
                                    notes = notes,
                                    category = category,
                                    isFavorite = isFavorite,
                                )
                            )
                        }
                    ) {
                        // The Save label is the only content of the TextButton; enablement and the
                        // copy happen in the button's own parameters.
                        Text(stringResource(R.string.action_save))
                    }
                }
            )
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Every change here recomposes the top bar, which re-evaluates whether Save is
            // enabled.
            OutlinedTextField(
                value = title,
                onValueChange = { title = it },
                label = { Text(stringResource(R.string.field_title)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            // The username is stored exactly as typed, with no trimming or format check.
            OutlinedTextField(
                value = username,
                onValueChange = { username = it },
                label = { Text(stringResource(R.string.field_username)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            // Masked with PasswordVisualTransformation unless passwordVisible is set. The
            // transformation only changes what is drawn; the state and the saved value hold the
            // plain text.
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                label = { Text(stringResource(R.string.field_password)) },
                singleLine = true,
                visualTransformation = if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                trailingIcon = {
                    IconButton(onClick = { passwordVisible = !passwordVisible }) {
                        // The icon shows what a tap will do: VisibilityOff while the password is
                        // shown, Visibility while it is masked. It has no content description.
                        Icon(
                            if (passwordVisible) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                            contentDescription = null
                        )
                    }
                },
                modifier = Modifier.fillMaxWidth()
            )
            // The Uri keyboard is only an input hint; the website is saved as typed, with no
            // scheme or format check.
            OutlinedTextField(
                value = url,
                onValueChange = { url = it },
                label = { Text(stringResource(R.string.field_url)) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                modifier = Modifier.fillMaxWidth()
            )
            // Not single line, and at least three lines tall, so notes can hold line breaks.
            OutlinedTextField(
                value = notes,
                onValueChange = { notes = it },
                label = { Text(stringResource(R.string.field_notes)) },
                minLines = 3,
                modifier = Modifier.fillMaxWidth()
            )
            // The label sits above the chip row as plain text; it is not tied to the chips.
            Text(stringResource(R.string.field_category))
            // Scrolls sideways so the four chips stay reachable on narrow screens.
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Only one chip is selected at a time: a tap replaces category with that chip's
                // key. Selection is exact string equality, so a category matching no key leaves
                // every chip unselected.
                formCategories.forEach { (key, labelRes) ->
                    FilterChip(
                        selected = category == key,
                        onClick = { category = key },
                        label = { Text(stringResource(labelRes)) }
                    )
                }
            }
            // The row fills the width so the weighted label can push the switch to the far end.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) lets the label take all the space the switch does not need.
                Text(stringResource(R.string.field_favorite), modifier = Modifier.weight(1f))
                // The switch only changes local state; the value reaches onSave with the other
                // fields.
                Switch(checked = isFavorite, onCheckedChange = { isFavorite = it })
            }
        }
    }
}

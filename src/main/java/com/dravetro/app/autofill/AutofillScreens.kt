/*
 * The two screens of the autofill authentication activity: the master-password form shown while
 * the vault is locked, and the picker of the credentials that match the target app or site.
 */
package com.dravetro.app.autofill

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.dravetro.app.R
import com.dravetro.app.domain.model.Credential

/**
 * Shows the master-password form and hands the typed text to onUnlockWithPassword. It never checks
 * the password itself, so the caller decides whether unlocking succeeds and what to do after a
 * wrong entry.
 */
@Composable
fun AutofillAuthScreen(onUnlockWithPassword: (String) -> Unit, onCancel: () -> Unit) {
    // The typed password lives only in remembered state. It is kept across recompositions but,
    // being remember rather than rememberSaveable, it is lost when the activity is recreated, for
    // example on rotation.
    var password by remember { mutableStateOf("") }
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(stringResource(R.string.autofill_unlock_vault), style = MaterialTheme.typography.titleLarge)
        // The Done key and the button below hand over the same text. Only the button is gated on
        // the text being non-empty; the Done action passes whatever is in the field.
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = { Text(stringResource(R.string.lock_master_password_hint)) },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { onUnlockWithPassword(password) }),
            modifier = Modifier.fillMaxWidth(),
        )
        // Disabled while the field is empty, so a tap on it never passes an empty string.
        Button(onClick = { onUnlockWithPassword(password) }, enabled = password.isNotEmpty(), modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.lock_unlock_button))
        }
        // Cancel goes straight to the caller's handler, and the typed password is not passed on.
        TextButton(onClick = onCancel) { Text(stringResource(R.string.action_cancel)) }
    }
}

/**
 * Lists the credentials exactly as given, in the given order, with no filtering or sorting here.
 * Tapping a card hands that whole Credential, including its plaintext password, to onSelect.
 */
@Composable
fun CredentialSelectorScreen(
    credentials: List<Credential>,
    targetName: String?,
    onSelect: (Credential) -> Unit,
    onCancel: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            // A null targetName shows as an empty title, while the cancel button still sits at the
            // row's end.
            Text(targetName.orEmpty(), style = MaterialTheme.typography.titleLarge)
            TextButton(onClick = onCancel) { Text(stringResource(R.string.action_cancel)) }
        }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Item keys are the credential ids, so ids in the list must be unique. Two entries
            // with the same id, such as two unsaved records whose id is still empty, would clash
            // as lazy-list keys.
            items(credentials, key = { it.id }) { credential ->
                Card(modifier = Modifier.fillMaxWidth().clickable { onSelect(credential) }) {
                    Column(Modifier.padding(12.dp)) {
                        Text(credential.title, style = MaterialTheme.typography.titleMedium)
                        // When the username is empty the card shows only the title, so cards can
                        // differ in height.
                        if (credential.username.isNotEmpty()) Text(credential.username)
                    }
                }
            }
        }
    }
}

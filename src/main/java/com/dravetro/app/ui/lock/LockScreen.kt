/*
 * The lock screen: master password field with a visibility button, the unlock button (also sent
 * by the keyboard's Done action), biometric unlock when a biometric key is enrolled, and the
 * "forgot password" recovery dialog that resets the master password from the 24 recovery words.
 * All work runs through LockViewModel and the handler classes of this package. onUnlocked is
 * called once the view model reports the vault unlocked, or after a successful recovery.
 */
package com.dravetro.app.ui.lock

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dravetro.app.R
import com.dravetro.app.core.security.SecurityWindowHelper

/**
 * Draws the unlock form from viewModel.uiState and from local remembered state. The typed password
 * lives here, not in the view model, and each handler object receives the MutableState itself
 * rather than its text, so it can read and change whatever value the state holds when it runs.
 */
@Composable
fun LockScreen(
    onUnlocked: () -> Unit,
    viewModel: LockViewModel = viewModel(),
) {
    val context = LocalContext.current
    // Reading uiState.value anywhere in this body subscribes the composition to every emission of
    // the view model's flow, so each new state redraws the whole form.
    val uiState = viewModel.uiState.collectAsState()
    // These use remember, not rememberSaveable, so a configuration change such as a rotation
    // clears the typed password, resets visibility and closes the recovery dialog.
    val passwordInput = remember { mutableStateOf("") }
    val passwordVisible = remember { mutableStateOf(false) }
    val showRecoveryDialog = remember { mutableStateOf(false) }

    // Keyed on Unit, this runs once each time LockScreen enters composition and not again on
    // recomposition; leaving and re-entering the screen runs it again.
    LaunchedEffect(Unit) {
        viewModel.checkBiometric(context)
    }
    // The effect restarts each time isUnlocked flips, and the check inside skips the flip back to
    // false, so onUnlocked fires once per change to true rather than on every recomposition. It
    // fires again if the screen re-enters composition while the flag is still true.
    LaunchedEffect(uiState.value.isUnlocked) {
        if (uiState.value.isUnlocked) {
            onUnlocked()
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Icon(
            imageVector = Icons.Default.Lock,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.primary,
            modifier = Modifier.size(64.dp)
        )
        Spacer(Modifier.height(16.dp))
        Text(
            text = stringResource(R.string.lock_title),
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(24.dp))
        // The field is disabled while isLoading is true, so its text cannot change while an unlock
        // attempt runs.
        OutlinedTextField(
            value = passwordInput.value,
            onValueChange = PasswordInputChanged(viewModel, passwordInput, uiState),
            label = { Text(stringResource(R.string.lock_master_password_hint)) },
            singleLine = true,
            enabled = !uiState.value.isLoading,
            visualTransformation = if (passwordVisible.value) VisualTransformation.None else PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = UnlockOnKeyboardDone(viewModel, context, passwordInput)),
            trailingIcon = { PasswordVisibilityToggleButton(passwordVisible) },
            isError = uiState.value.error != null,
            modifier = Modifier.fillMaxWidth()
        )
        uiState.value.error?.let { error ->
            Spacer(Modifier.height(8.dp))
            Text(text = error, color = MaterialTheme.colorScheme.error)
        }
        Spacer(Modifier.height(16.dp))
        // Disabling the button while loading stops taps from reaching UnlockClick until the
        // running attempt ends.
        Button(
            onClick = UnlockClick(viewModel, context, passwordInput),
            enabled = !uiState.value.isLoading,
            modifier = Modifier.fillMaxWidth()
        ) {
            // While loading, the button shows a small spinner and a different label instead of the
            // unlock label.
            if (uiState.value.isLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = MaterialTheme.colorScheme.onPrimary,
                    strokeWidth = 2.dp
                )
                Spacer(Modifier.width(8.dp))
                Text(stringResource(R.string.lock_unlocking))
            } else {
                Text(stringResource(R.string.lock_unlock_button))
            }
        }
        // The biometric button is only in the layout while uiState says biometrics are available.
        // Unlike the unlock button, it is not disabled by isLoading.
        if (uiState.value.biometricAvailable) {
            Spacer(Modifier.height(8.dp))
            OutlinedButton(
                onClick = BiometricUnlockClick(context, viewModel),
                modifier = Modifier.fillMaxWidth()
            ) {
                Icon(Icons.Default.Fingerprint, contentDescription = null)
                Spacer(Modifier.width(8.dp))
                Text(stringResource(R.string.lock_unlock_biometric))
            }
        }
        Spacer(Modifier.height(8.dp))
        // The handler gets the dialog flag itself, so it can open the dialog drawn below the
        // Column.
        TextButton(onClick = ShowRecoveryDialogClick(showRecoveryDialog)) {
            Text(stringResource(R.string.lock_forgot_password))
        }
    }

    // The dialog sits outside the Column and keeps its own remembered fields. Closing it drops
    // them from composition, so reopening it starts with empty words and passwords.
    if (showRecoveryDialog.value) {
        VaultRecoveryDialog(
            showRecoveryDialog = showRecoveryDialog,
            onRecoverySuccess = {
                // resetPasswordWithRecovery has already opened the vault.
                showRecoveryDialog.value = false
                onUnlocked()
            }
        )
    }
}

/**
 * Dialog that takes the 24 recovery words and a new master password, and resets the password
 * through RecoverySubmitClick.
 */
@Composable
private fun VaultRecoveryDialog(
    showRecoveryDialog: MutableState<Boolean>,
    onRecoverySuccess: () -> Unit,
) {
    // The context is passed on to RecoverySubmitClick.
    val context = LocalContext.current
    // This scope belongs to the dialog's composition, so coroutines RecoverySubmitClick starts in
    // it are cancelled if the dialog leaves composition.
    val scope = rememberCoroutineScope()
    val wordsInput = remember { mutableStateOf("") }
    val newPassword = remember { mutableStateOf("") }
    val confirmPassword = remember { mutableStateOf("") }
    // The three change handlers and the submit handler all share this one error state. A null
    // value means no message is shown.
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // isProcessing gates the outside-tap dismissal and both dialog buttons, so the dialog cannot
    // be closed or submitted twice while the flag is true.
    val isProcessing = remember { mutableStateOf(false) }
    val newPasswordVisible = remember { mutableStateOf(false) }
    // The toggle is remembered, so one instance lasts across recompositions and reads
    // newPasswordVisible when drawn. Both password fields follow that same flag, so a single
    // toggle shows or hides both.
    val newPasswordToggle = remember { VisibilityToggleButton(newPasswordVisible) }
    // The button content is remembered the same way and reads isProcessing each time it is drawn.
    val buttonContent = remember { VaultRecoveryDialogButtonContent(isProcessing) }

    // A back press or outside tap is ignored while processing; otherwise it only clears the flag
    // that LockScreen uses to draw this dialog.
    AlertDialog(
        onDismissRequest = { if (!isProcessing.value) showRecoveryDialog.value = false },
        properties = SecurityWindowHelper.secureDialogProperties,
        title = { Text(stringResource(R.string.recovery_dialog_title)) },
        text = {
            Column {
                Text(stringResource(R.string.recovery_dialog_info), style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(8.dp))
                // minLines = 3 and no singleLine, so the 24 words can wrap or be pasted over
                // several lines.
                OutlinedTextField(
                    value = wordsInput.value,
                    onValueChange = WordsInputChangeHandler(wordsInput, errorMessage),
                    label = { Text(stringResource(R.string.recovery_words_label)) },
                    minLines = 3,
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = newPassword.value,
                    onValueChange = NewPasswordChangeHandler(newPassword, errorMessage),
                    label = { Text(stringResource(R.string.recovery_new_password_label)) },
                    singleLine = true,
                    visualTransformation = if (newPasswordVisible.value) VisualTransformation.None else PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    trailingIcon = { newPasswordToggle() },
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(8.dp))
                // The confirm field has no toggle of its own and uses newPasswordVisible.
                OutlinedTextField(
                    value = confirmPassword.value,
                    onValueChange = ConfirmPasswordChangeHandler(confirmPassword, errorMessage),
                    label = { Text(stringResource(R.string.recovery_confirm_password_label)) },
                    singleLine = true,
                    visualTransformation = if (newPasswordVisible.value) VisualTransformation.None else PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    modifier = Modifier.fillMaxWidth()
                )
                errorMessage.value?.let { error ->
                    Spacer(Modifier.height(8.dp))
                    Text(text = error, color = MaterialTheme.colorScheme.error)
                }
            }
        },
        confirmButton = {
            Button(
                onClick = RecoverySubmitClick(
                    context = context,
                    scope = scope,
                    wordsInputState = wordsInput,
                    errorMessageState = errorMessage,
                    newPasswordState = newPassword,
                    confirmPasswordState = confirmPassword,
                    isProcessingState = isProcessing,
                    onRecoverySuccess = onRecoverySuccess
                ),
                enabled = !isProcessing.value
            ) {
                // This calls the remembered content object's invoke inside the button's content.
                with(buttonContent) { invoke() }
            }
        },
        dismissButton = {
            TextButton(
                onClick = { showRecoveryDialog.value = false },
                enabled = !isProcessing.value
            ) { Text(stringResource(R.string.action_cancel)) }
        }
    )
}

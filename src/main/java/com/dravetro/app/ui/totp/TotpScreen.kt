/*
 * Shows the stored one-time-password accounts, each with a live code and a countdown, and offers
 * dialogs to add an account by hand or from a scanned QR code. TotpScreen collects active
 * credentials from the app-wide repository into a UI list and updates a seconds clock once per
 * second. Each tick redraws the cards, which ask TotpEngine for a code and the seconds remaining.
 * A scan stores a pending TotpConfig that opens a confirmation dialog. That dialog and the manual
 * add dialog both pass name and secret to saveTotpEntry, which writes off the main thread and
 * reports through the shared snackbar.
 */
package com.dravetro.app.ui.totp

import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dravetro.app.DravetroApp
import com.dravetro.app.R
import com.dravetro.app.core.security.SecurityWindowHelper
import com.dravetro.app.feature.totp.TotpConfig
import com.dravetro.app.feature.totp.TotpEngine
import com.dravetro.app.ui.common.DravetroBottomBar
import com.dravetro.app.ui.common.CopyButton
import com.dravetro.app.ui.sync.SyncProgressDialog
import com.dravetro.app.ui.sync.SyncUiState
import com.dravetro.app.ui.theme.DravetroTheme
import com.dravetro.app.ui.theme.securityCritical
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds all screen state and decides which content and dialogs appear. The empty state, the
 * floating buttons and every dialog only flip flags here. Saving goes through saveTotpEntry with
 * the state holders, so that non-composable helper can close dialogs and clear the spinner
 * afterwards.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TotpScreen(
    onNavigate: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Remembered so one engine instance lives as long as this screen stays in composition, instead
    // of being rebuilt on every recomposition.
    val totpEngine = remember { TotpEngine() }
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Replaced wholesale each time the credential flow emits. It stays empty until the first
    // emission, or for good if the repository is null, so the empty-state layout shows first.
    val entriesState = remember { mutableStateOf(emptyList<TotpEntryUi>()) }
    val entries by entriesState
    // Whole epoch seconds from integer division: 1_700_000_123_456 ms becomes 1_700_000_123. Every
    // change to this value forces the visible cards to recompute their countdown.
    val currentTimeSecondsState = remember { mutableStateOf(System.currentTimeMillis() / 1000L) }
    var currentTimeSeconds by currentTimeSecondsState
    val showAddDialogState = remember { mutableStateOf(false) }
    val showScannerDialogState = remember { mutableStateOf(false) }
    // True while saveTotpEntry's write is in flight. Only AddTotpDialog reads it, to disable its
    // confirm button.
    val isSavingTotpState = remember { mutableStateOf(false) }
    val isSavingTotp by isSavingTotpState
    val syncStateState = remember { mutableStateOf<SyncUiState>(SyncUiState.Idle) }
    val syncState by syncStateState
    // A non-null value both carries the scanned data and is the sole trigger for
    // ConfirmScannedTotpDialog. Setting it back to null closes that dialog.
    val scannedConfigToConfirmState = remember { mutableStateOf<TotpConfig?>(null) }
    val scannedConfigToConfirm by scannedConfigToConfirmState
    val context = LocalContext.current

    LaunchedEffect(Unit) {
        try {
            // collect suspends for as long as the flow stays open, which is why this effect is
            // separate from the clock loop below. If the repository is null, the safe call skips
            // collection and the list keeps its last value.
            DravetroApp.credentialRepository?.getAllActiveFlow()?.collect(TotpEntriesCollector(entriesState))
        } catch (e: Throwable) {
            // Any failure from the repository flow is only logged. The screen keeps whatever list
            // it had.
            Log.e("TotpScreen", "Error collecting credentials", e)
        }
    }

    // Runs for as long as the screen is composed. Leaving composition cancels it at the delay
    // call, which is the only way out of the while (true) loop.
    LaunchedEffect(Unit) {
        while (true) {
            currentTimeSeconds = System.currentTimeMillis() / 1000L
            // A one-second step means the countdown text can lag wall-clock time by up to a
            // second, depending on when the effect started.
            delay(1_000L)
        }
    }

    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = { TopAppBar(title = { Text(stringResource(R.string.totp_title)) }) },
        bottomBar = { DravetroBottomBar(selectedRoute = "totp", onNavigate = onNavigate) },
        snackbarHost = { SnackbarHost(hostState = snackbarHostState) },
        floatingActionButton = {
            if (entries.isNotEmpty()) {
                // Shown only when the list has entries. The empty-state layout carries its own
                // scan and manual-entry buttons, so hiding these avoids showing both sets at once.
                Column(
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.End,
                ) {
                    FloatingActionButton(
                        onClick = ShowAddDialogAction(showAddDialogState),
                        containerColor = MaterialTheme.colorScheme.secondaryContainer,
                        contentColor = MaterialTheme.colorScheme.onSecondaryContainer,
                        shape = CircleShape,
                    ) {
                        Icon(imageVector = Icons.Default.Add, contentDescription = null)
                    }
                    ExtendedFloatingActionButton(
                        onClick = ShowScannerDialogAction(showScannerDialogState),
                        containerColor = MaterialTheme.colorScheme.primary,
                        contentColor = MaterialTheme.colorScheme.onPrimary,
                        shape = RoundedCornerShape(16.dp),
                        text = { Text(stringResource(R.string.totp_scan_qr)) },
                        icon = { Icon(imageVector = Icons.Default.QrCodeScanner, contentDescription = null) },
                    )
                }
            }
        },
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The empty check decides between the centred call-to-action and the scrolling list.
            // Deleting the last card therefore switches straight back to this layout.
            if (entries.isEmpty()) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(32.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Icon(
                            imageVector = Icons.Default.QrCodeScanner,
                            contentDescription = null,
                            modifier = Modifier.size(64.dp),
                            tint = MaterialTheme.colorScheme.primary.copy(alpha = 0.6f),
                        )
                        Text(
                            text = stringResource(R.string.totp_empty_state),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyLarge,
                        )
                        Column(
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // The primary filled button opens the scanner and the outlined one
                            // opens manual entry. This matches the two floating buttons shown once
                            // entries exist.
                            Button(onClick = ShowScannerDialogMenuAction(showScannerDialogState)) {
                                Icon(imageVector = Icons.Default.QrCodeScanner, contentDescription = null, modifier = Modifier.size(18.dp))
                                Spacer(Modifier.width(8.dp))
                                Text(stringResource(R.string.totp_scan_qr))
                            }
                            OutlinedButton(onClick = ShowAddDialogMenuAction(showAddDialogState)) {
                                Icon(imageVector = Icons.Default.Add, contentDescription = null, modifier = Modifier.size(18.dp))
                                Spacer(Modifier.width(8.dp))
                                Text(stringResource(R.string.totp_add_manual))
                            }
                        }
                    }
                }
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
                    // Each item reads the clock state, so every tick recomputes its code and
                    // countdown; deleting removes the credential and the flow drops the card.
                    content = EntriesListContent(entriesState, snackbarHostState, currentTimeSecondsState, totpEngine, scope),
                )
            }
        }

        // A successful scan closes the scanner before setting the pending config. Only the
        // confirmation dialog is open afterwards.
        if (showScannerDialogState.value) {
            TotpQrScannerDialog(
                title = "Scanner le QR Code (2FA ou PC)",
                hint = "Pointez vers le code QR 2FA ou le code QR de Synchronisation PC",
                onDismiss = CloseScannerDialog(showScannerDialogState),
                onScanned = ScannerResultHandler(
                    scope, showScannerDialogState, syncStateState, context, scannedConfigToConfirmState, snackbarHostState,
                ),
            )
        }

        // Always composed with syncState. Dismissing it resets the state to Idle.
        SyncProgressDialog(
            state = syncState,
            onDismiss = ResetSyncState(syncStateState)
        )

        // The delegated state is copied to a local val so the null check can smart-cast it to
        // TotpConfig.
        val pendingConfig = scannedConfigToConfirm
        if (pendingConfig != null) {
            // Confirming does not clear the pending config here. saveTotpEntry clears it only on
            // success, so after a failure the dialog stays open with the user's edits intact.
            ConfirmScannedTotpDialog(
                config = pendingConfig,
                onDismiss = ClearScannedConfig(scannedConfigToConfirmState),
                onConfirm = SaveTotpHandler(
                    scannedConfigToConfirmState, scope, snackbarHostState, isSavingTotpState, showAddDialogState,
                ),
            )
        }

        if (showAddDialogState.value) {
            // Uses the same save path as the scan confirmation. On success the helper closes this
            // dialog. On failure the dialog stays open and only the snackbar reports the error.
            AddTotpDialog(
                onDismiss = ShowAddDialogDismissAction(showAddDialogState),
                isSaving = isSavingTotp,
                onAdd = SaveTotpEntryAction(
                    scope, snackbarHostState, isSavingTotpState, showAddDialogState, scannedConfigToConfirmState,
                ),
            )
        }
    }
}

/**
 * Runs the repository insert in the given scope and reports the outcome. The saving flag is set
 * true before the IO switch and false after it, whether the insert succeeded or not. After that,
 * success closes both dialogs and failure leaves them open. The snackbar is shown last because
 * showSnackbar suspends until the message goes away.
 */
internal fun saveTotpEntry(
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    isSavingTotpState: MutableState<Boolean>,
    showAddDialogState: MutableState<Boolean>,
    scannedConfigToConfirmState: MutableState<TotpConfig?>,
    accountName: String,
    totpSecret: String,
    username: String = "",
) {
    scope.launch {
        isSavingTotpState.value = true
        // The insert runs on Dispatchers.IO. saveTotpEntryFailure catches any thrown exception,
        // which is turned into a Result, so the code after it always runs back in the caller's
        // context.
        val result = withContext(Dispatchers.IO) {
            saveTotpEntryFailure(accountName, username, totpSecret)
                ?.let { Result.failure<Unit>(it) } ?: Result.success(Unit)
        }
        // Cleared before the result is examined, so the confirm button is enabled again even if
        // the dialog stays open after a failure.
        isSavingTotpState.value = false
        result
            .onSuccess {
                // Both setters are called because the same helper serves both dialogs. Closing the
                // one that was not open just leaves it closed.
                showAddDialogState.value = false
                scannedConfigToConfirmState.value = null
                snackbarHostState.showSnackbar("Compte 2FA ajouté au coffre.")
            }
            .onFailure { throwable ->
                Log.e("TotpScreen", "Failed to add TOTP entry", throwable)
                // Puts the exception message in the snackbar, or a generic fallback when the
                // message is null.
                snackbarHostState.showSnackbar(
                    "Impossible d'ajouter le compte 2FA : ${throwable.message ?: "erreur inconnue"}"
                )
            }
    }
}

/**
 * Draws one account row: a countdown ring with the seconds left, the account name, the grouped
 * code, a copy button and a delete button. It holds no state and only renders the values
 * TotpScreen computed for this tick.
 */
@Composable
fun TotpCard(
    entry: TotpEntryUi,
    code: String,
    remainingSeconds: Int,
    progress: Float,
    snackbarHostState: SnackbarHostState,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Six-digit codes are shown as two groups of three for readability.
    val displayCode = if (code.length == 6) {
        // For example, "123456" becomes "123 456". Codes of any other length, such as eight
        // digits, are shown unchanged.
        code.substring(0, 3) + " " + code.substring(3)
    } else {
        code
    }

    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier.size(46.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The lambda form of progress reads the value at draw time. The ring and the
                // number switch to securityCritical once 5 or fewer seconds remain.
                CircularProgressIndicator(
                    progress = TotpCardProgress(progress),
                    modifier = Modifier.fillMaxSize(),
                    color = if (remainingSeconds <= 5) securityCritical else MaterialTheme.colorScheme.primary,
                    trackColor = MaterialTheme.colorScheme.surfaceVariant,
                    strokeWidth = 3.5.dp,
                )
                Text(
                    text = remainingSeconds.toString(),
                    color = if (remainingSeconds <= 5) securityCritical else MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.Bold,
                )
            }
            Spacer(Modifier.width(16.dp))
            // The weight gives this column all the width left over after the ring and the two
            // buttons. A long account name is then cut to one line with an ellipsis instead of
            // pushing the buttons off the card.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = entry.accountName,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    text = displayCode,
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.headlineMedium,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace,
                    letterSpacing = 2.sp,
                )
            }
            // Copies the raw code, not displayCode, so the pasted value has no space in it.
            CopyButton(
                text = code,
                contentDescription = stringResource(R.string.totp_copy_label_prefix) + " ${entry.accountName}",
                snackbarHostState = snackbarHostState,
            )
            IconButton(onClick = onDelete) {
                Icon(imageVector = Icons.Default.Delete, contentDescription = null)
            }
        }
    }
}

/**
 * Collects an account name and a secret for manual entry. AddTotpDialogSubmit checks that neither
 * field is blank and that the secret decodes as Base32 before calling onAdd.
 */
@Composable
private fun AddTotpDialog(
    onDismiss: () -> Unit,
    isSaving: Boolean,
    onAdd: (String, String) -> Unit,
) {
    // Field state lives only while the dialog is composed. Closing and reopening it starts from
    // empty fields.
    val accountNameState = remember { mutableStateOf("") }
    val accountName by accountNameState
    val secretKeyState = remember { mutableStateOf("") }
    val secretKey by secretKeyState
    val errorState = remember { mutableStateOf<String?>(null) }
    val error by errorState
    // Resolved here because stringResource is composable and cannot be called from inside the
    // onClick lambda.
    val requiredFieldsError = stringResource(R.string.totp_error_required_fields)

    AlertDialog(
        onDismissRequest = onDismiss,
        properties = SecurityWindowHelper.secureDialogProperties,
        title = { Text(stringResource(R.string.totp_add_title)) },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                OutlinedTextField(
                    value = accountName,
                    onValueChange = AddTotpDialogAccountNameChange(accountNameState),
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.totp_account_name)) },
                    singleLine = true,
                )
                // Editing the secret clears an earlier error. Editing the account name does not.
                OutlinedTextField(
                    value = secretKey,
                    onValueChange = AddTotpDialogSecretKeyChange(secretKeyState, errorState),
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.totp_secret_key)) },
                    singleLine = true,
                )
                error?.let { message ->
                    Text(
                        text = message,
                        color = securityCritical,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        },
        confirmButton = {
            // Either field being empty or only whitespace, or a secret that is not Base32, shows the
            // error and skips onAdd entirely.
            Button(
                onClick = AddTotpDialogSubmit(requiredFieldsError, onAdd, accountNameState, secretKeyState, errorState),
                enabled = !isSaving,
                content = { AddTotpSaveLabel(isSaving)(this) },
            )
        },
        dismissButton = {
            OutlinedButton(onClick = onDismiss) {
                Text(stringResource(R.string.action_cancel))
            }
        },
    )
}

/**
 * Pre-fills a name and secret from a scanned TotpConfig and lets the user edit both before passing
 * them to onConfirm.
 */
@Composable
private fun ConfirmScannedTotpDialog(
    config: TotpConfig,
    onDismiss: () -> Unit,
    onConfirm: (String, String) -> Unit,
) {
    // Joins issuer and account. Issuer "Mail" with account "work" gives "Mail (work)". An account
    // alone gives just "work". An issuer alone gives just "Mail". If both are blank, the result is
    // the default label.
    val suggestedName = buildString {
        if (!config.issuer.isNullOrBlank()) {
            append(config.issuer)
        }
        if (!config.account.isNullOrBlank()) {
            val afterIssuer = isNotEmpty()
            if (afterIssuer) {
                append(" (")
            }
            append(config.account)
            // A closing bracket is added only when the opening one was written, which happens only
            // when an issuer came before the account.
            if (afterIssuer) {
                append(")")
            }
        }
    }.ifBlank { "Compte 2FA" }

    // The initial values are taken once when the dialog enters composition. Later edits are not
    // overwritten on recomposition.
    val accountNameState = remember { mutableStateOf(suggestedName) }
    val accountName by accountNameState
    val secretKeyState = remember { mutableStateOf(config.secret) }
    val secretKey by secretKeyState
    val errorState = remember { mutableStateOf<String?>(null) }
    val error by errorState

    AlertDialog(
        onDismissRequest = onDismiss,
        properties = SecurityWindowHelper.secureDialogProperties,
        icon = { Icon(imageVector = Icons.Default.QrCodeScanner, contentDescription = null) },
        title = { Text("Confirmer le compte 2FA") },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = "Vérifiez ou personnalisez les informations avant d'ajouter ce compte :",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                OutlinedTextField(
                    value = accountName,
                    onValueChange = ConfirmScannedAccountNameChange(accountNameState),
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Nom du compte") },
                    singleLine = true,
                )
                OutlinedTextField(
                    value = secretKey,
                    onValueChange = ConfirmScannedSecretKeyChange(secretKeyState),
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Clé secrète") },
                    singleLine = true,
                )
                error?.let { message ->
                    Text(
                        text = message,
                        color = securityCritical,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        },
        confirmButton = {
            Button(
                onClick = ConfirmScannedSubmit(onConfirm, accountNameState, secretKeyState, errorState),
            ) {
                Text("Ajouter le compte")
            }
        },
        dismissButton = {
            OutlinedButton(onClick = onDismiss) {
                Text("Annuler")
            }
        },
    )
}

/**
 * Renders the full screen inside the app theme, with a navigation callback that does nothing.
 */
@Preview(showBackground = true)
@Composable
fun TotpScreenPreview() {
    DravetroTheme {
        TotpScreen(onNavigate = {})
    }
}

// State accessors the dialog and screen handlers beside this file go through.
internal fun setAddTotpDialogAccountName(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setAddTotpDialogSecretKey(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setAddTotpDialogError(state: MutableState<String?>, value: String?) {
    state.value = value
}

internal fun addTotpDialogAccountName(state: MutableState<String>): String = state.value

internal fun addTotpDialogSecretKey(state: MutableState<String>): String = state.value

internal fun setConfirmScannedAccountName(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setConfirmScannedSecretKey(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setConfirmScannedError(state: MutableState<String?>, value: String?) {
    state.value = value
}

internal fun confirmScannedAccountName(state: MutableState<String>): String = state.value

internal fun confirmScannedSecretKey(state: MutableState<String>): String = state.value

internal fun setTotpScreenShowAddDialog(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun setTotpScreenShowScannerDialog(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun setTotpScreenEntries(state: MutableState<List<TotpEntryUi>>, value: List<TotpEntryUi>) {
    state.value = value
}

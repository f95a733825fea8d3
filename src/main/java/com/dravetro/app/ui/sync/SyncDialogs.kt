/*
 * Runs phone-to-PC vault synchronisation and shows the Compose dialog that drives it. Four suspend
 * functions each handle one route: a scanned sync QR code (Bluetooth or LAN client), an animated
 * QR stream, and writing or reading an encrypted .mdelta file. Each one first fetches the master
 * encryption key from the session manager and reports the outcome as a MobileSyncResult instead of
 * throwing. MultiTransportSyncDialog keeps four pieces of remembered state: the scanner mode, a
 * pending stream assembler, the PIN text and a SyncUiState. It composes them in a fixed order: an
 * optional scanner, then a PIN prompt, a progress dialog or the transport chooser.
 */
package com.dravetro.app.ui.sync

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Usb
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.dravetro.app.DravetroApp
import com.dravetro.app.core.sync.BluetoothSyncClient
import com.dravetro.app.core.sync.DeltaSyncFileCodec
import com.dravetro.app.core.sync.LanSyncClient
import com.dravetro.app.core.sync.MobileSyncResult
import com.dravetro.app.core.sync.QrStreamCodec
import com.dravetro.app.core.sync.QrSyncPayload
import com.dravetro.app.ui.totp.TotpQrScannerDialog
import java.util.Base64
import javax.crypto.AEADBadTagException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Synchronise avec le PC via le transport indiqué dans le QR (Bluetooth ou Wi-Fi LAN).
 */
suspend fun performMobileLanSync(
    context: Context,
    rawPayload: String,
): MobileSyncResult {
    // The single try also covers the client's executeSync, so an exception thrown during the
    // exchange is reported with the same "invalid or unreadable QR" wording as a parse failure.
    return try {
        val payload = QrSyncPayload.parse(rawPayload)
        // runCatching turns a throwing key lookup into null, and the elvis also catches a null
        // key. A locked vault therefore gets its own message rather than falling through to the
        // generic catch below.
        val masterKey = runCatching { DravetroApp.sessionManager.getMasterEncryptionKey() }.getOrNull()
            ?: return MobileSyncResult(
                false,
                false,
                errorMessage = "Le coffre-fort doit être déverrouillé pour synchroniser.",
            )
        // The mode is lowercased, so "bt" or "BT" selects Bluetooth. A null mode or any other
        // value, including one scanned in the chooser's "usb" or "wifi" mode, goes to
        // LanSyncClient. The transport comes from the payload, not from the button the user
        // pressed.
        when (payload.mode?.lowercase()) {
            "bt" -> BluetoothSyncClient(context, payload, masterKey).executeSync()
            else -> LanSyncClient(context, payload, masterKey).executeSync()
        }
    } catch (e: Exception) {
        // Reached for any Exception from parsing, the key lookup or the chosen client, with the
        // exception's localized message appended.
        MobileSyncResult(
            false,
            false,
            errorMessage = "Code QR de synchronisation invalide ou illisible : ${e.localizedMessage}",
        )
    }
}

/**
 * Réassemble et déchiffre un flux QR animé, avec la MEK locale ou avec le PIN à 6 chiffres.
 */
suspend fun performQrStreamSync(
    assembler: QrStreamCodec.QrStreamAssembler,
    pin: String? = null,
): MobileSyncResult = withContext(Dispatchers.IO) {
    // The whole body runs on Dispatchers.IO because it does key derivation, decryption and a
    // database insert.
    try {
        // Same lock check as the LAN path. The master key is needed even when a PIN is supplied,
        // because the records are re-encrypted to it further down.
        val masterKey = runCatching { DravetroApp.sessionManager.getMasterEncryptionKey() }.getOrNull()
            ?: return@withContext MobileSyncResult(
                false,
                false,
                errorMessage = "Le coffre-fort doit être déverrouillé pour synchroniser.",
            )

        // A non-blank PIN selects a key derived from the PIN and the stream's session id.
        // Otherwise decryption is tried with the local master key. The dialog uses this to make a
        // first attempt without a PIN.
        val syncPackage = if (!pin.isNullOrBlank()) {
            // When the assembler reports no session id, an empty string is passed to the
            // derivation instead.
            val sessionId = assembler.sessionId ?: ""
            val pinKey = QrStreamCodec.derivePinKey(pin, sessionId)
            try {
                assembler.decryptAndAssemble(pinKey)
            } finally {
                // The derived key bytes are overwritten in finally, so they are cleared whether
                // decryptAndAssemble returns or throws.
                pinKey.fill(0)
            }
        } else {
            assembler.decryptAndAssemble(masterKey)
        }

        // When the decrypted payload carries the sending device's key as Base64, each record is
        // re-encrypted from that key to the local master key. Without it, the records are stored
        // exactly as received.
        val records = if (!syncPackage.sourceMekBase64.isNullOrBlank()) {
            val pcMek = Base64.getDecoder().decode(syncPackage.sourceMekBase64)
            try {
                QrStreamCodec.reEncryptCredentials(syncPackage.records, pcMek, masterKey)
            } finally {
                // The decoded sender key is zeroed in finally, including when re-encryption
                // throws.
                pcMek.fill(0)
            }
        } else {
            syncPackage.records
        }

        // With no database or an empty record list, nothing is inserted, yet the call still
        // reports success.
        val database = DravetroApp.database
        if (database != null && records.isNotEmpty()) {
            database.credentialDao().insertAll(records)
        }

        // syncedCount is the number of decoded records even when no database was available to
        // store them.
        MobileSyncResult(true, false, syncedCount = records.size)
    } catch (e: AEADBadTagException) {
        MobileSyncResult(
            false,
            false,
            errorMessage = if (!pin.isNullOrBlank()) {
                "Code PIN incorrect. Vérifiez le code à 6 chiffres affiché sur votre PC."
            } else {
                "PIN_REQUIRED"
            },
        )
    } catch (e: Exception) {
        // Any other failure, such as an incomplete stream or bad Base64, is shown with the
        // exception's localized message, or its plain message when there is none.
        MobileSyncResult(
            false,
            false,
            errorMessage = "Échec de déchiffrement du flux QR : ${e.localizedMessage ?: e.message}",
        )
    }
}

/**
 * Encodes every stored credential with the master key and Build.MODEL as device name, then writes
 * the bytes to a user-chosen document on the IO dispatcher.
 */
suspend fun performDeltaFileExport(context: Context, uri: Uri): MobileSyncResult =
    withContext(Dispatchers.IO) {
        try {
            val masterKey = runCatching { DravetroApp.sessionManager.getMasterEncryptionKey() }.getOrNull()
                ?: return@withContext MobileSyncResult(false, false, errorMessage = "Coffre verrouillé.")
            // With no database the credential list is empty, so an export file is still produced,
            // with zero records.
            val credentials = DravetroApp.database?.credentialDao()?.getAll().orEmpty()
            val bytes = DeltaSyncFileCodec.exportWithMek(
                allRecords = credentials,
                mek = masterKey,
                deviceId = Build.MODEL ?: "Android",
            )
            // use returns Unit when a stream opens, so the elvis fires only when openOutputStream
            // yields null. The stream is closed after the single write.
            context.contentResolver.openOutputStream(uri)?.use { it.write(bytes) }
                ?: return@withContext MobileSyncResult(false, false, errorMessage = "Impossible d'écrire le fichier.")
            // syncedCount here is the number of credentials written to the file, not records
            // received.
            MobileSyncResult(true, false, syncedCount = credentials.size)
        } catch (e: Exception) {
            // Falls back to a fixed export message when the exception has no localized message.
            MobileSyncResult(false, false, errorMessage = e.localizedMessage ?: "Erreur d'export")
        }
    }

/**
 * Reads a .mdelta document fully into memory, decodes it with the local master key and inserts its
 * records.
 */
suspend fun performDeltaFileImport(context: Context, uri: Uri): MobileSyncResult =
    withContext(Dispatchers.IO) {
        try {
            val masterKey = runCatching { DravetroApp.sessionManager.getMasterEncryptionKey() }.getOrNull()
                ?: return@withContext MobileSyncResult(false, false, errorMessage = "Coffre verrouillé.")
            // The whole file is read with readBytes, and a null stream from the resolver gives the
            // read error.
            val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                ?: return@withContext MobileSyncResult(false, false, errorMessage = "Impossible de lire le fichier.")
            // Any decoding failure, including a key mismatch, is thrown and lands in the catch
            // below.
            val pkg = DeltaSyncFileCodec.importWithMek(bytes, masterKey)
            val database = DravetroApp.database
            // Same rule as the stream import: nothing is inserted for a missing database or an
            // empty package, but the count is still reported.
            if (database != null && pkg.records.isNotEmpty()) {
                database.credentialDao().insertAll(pkg.records)
            }
            MobileSyncResult(true, false, syncedCount = pkg.records.size)
        } catch (e: Exception) {
            // Every failure here, whatever its cause, is shown with the hint to check the master
            // password.
            MobileSyncResult(
                false,
                false,
                errorMessage = "Impossible d'importer le fichier (vérifiez le mot de passe maître) : ${e.localizedMessage ?: e.message}",
            )
        }
    }

/**
 * Multi-transport manager dialog.
 */
@Composable
fun MultiTransportSyncDialog(
    onDismiss: () -> Unit,
    onSyncCompleted: () -> Unit = {},
) {
    // The context is captured once and passed to the suspend functions from launched coroutines.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Any state other than Idle replaces the chooser with SyncProgressDialog further down.
    var state by remember { mutableStateOf<SyncUiState>(SyncUiState.Idle) }
    // Null hides the scanner. The chooser sets "wifi", "qrstream", "bt" or "usb", and the value
    // picks the scanner's title, its hint and whether it reads a QR stream.
    var activeScannerMode by remember { mutableStateOf<String?>(null) }
    // A non-null assembler means a stream failed with the local key and is waiting for a PIN.
    // While it is set, the PIN dialog takes precedence over the progress dialog and the chooser.
    var pendingQrStreamAssembler by remember {
        mutableStateOf<QrStreamCodec.QrStreamAssembler?>(null)
    }
    // Reset to empty each time the PIN prompt is opened.
    var qrStreamPinInput by remember { mutableStateOf("") }

    // Runs after the Android 12+ permission request from the Bluetooth card. A grant opens the
    // scanner in "bt" mode, and a denial goes straight to the error dialog.
    val btPermLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { isGranted ->
        if (isGranted) {
            activeScannerMode = "bt"
        } else {
            state = SyncUiState.Error("Permission Bluetooth refusée.")
        }
    }

    // A null uri, when the user cancels the save picker, leaves the state untouched. Unlike the
    // import paths, a successful export does not call onSyncCompleted.
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream"),
    ) { uri ->
        if (uri != null) {
            state = SyncUiState.Syncing
            scope.launch {
                val result = performDeltaFileExport(context, uri)
                state = if (result.success) {
                    SyncUiState.Success(count = result.syncedCount, isPro = result.isProActivated)
                } else {
                    SyncUiState.Error(result.errorMessage.orEmpty())
                }
            }
        }
    }

    // Same flow as export, but onSyncCompleted runs after a successful import so the caller can
    // refresh its data.
    val importLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri ->
        if (uri != null) {
            state = SyncUiState.Syncing
            scope.launch {
                val result = performDeltaFileImport(context, uri)
                if (result.success) {
                    state = SyncUiState.Success(count = result.syncedCount, isPro = result.isProActivated)
                    onSyncCompleted()
                } else {
                    state = SyncUiState.Error(result.errorMessage.orEmpty())
                }
            }
        }
    }

    // The scanner is composed on top of whatever follows, since this branch does not return. Its
    // title and hint for "wifi" come from the else branches.
    if (activeScannerMode != null) {
        TotpQrScannerDialog(
            title = when (activeScannerMode) {
                "bt" -> "Scanner QR Bluetooth"
                "usb" -> "Scanner QR Câble USB"
                "qrstream" -> "Scanner Flux QR Animé"
                else -> "Synchroniser avec le PC"
            },
            hint = when (activeScannerMode) {
                "bt" -> "Scannez le QR Bluetooth affiché sur le PC"
                "usb" -> "Scannez le QR USB affiché sur le PC"
                "qrstream" -> "Maintenez la caméra devant le QR animé sur votre PC (100% hors-ligne)"
                else -> "Pointez la caméra vers le code QR affiché sur votre écran de PC"
            },
            onDismiss = { activeScannerMode = null },
            onScanned = { content ->
                activeScannerMode = null
                val trimmed = content.trim()
                if (QrSyncPayload.isSyncPayload(trimmed)) {
                    // The mode is cleared before this point so the scanner closes. The progress
                    // dialog then shows Syncing while the LAN or Bluetooth exchange runs.
                    state = SyncUiState.Syncing
                    scope.launch {
                        // Called with the trimmed text, the same string that passed isSyncPayload.
                        val result = performMobileLanSync(context, trimmed)
                        if (result.success) {
                            state = SyncUiState.Success(count = result.syncedCount, isPro = result.isProActivated)
                            onSyncCompleted()
                        } else {
                            state = SyncUiState.Error(result.errorMessage.orEmpty())
                        }
                    }
                } else {
                    // Text that does not match the sync format goes straight to the error dialog
                    // without starting a coroutine.
                    state = SyncUiState.Error(
                        "Ce code QR n'est pas un code de synchronisation PC Dravetro.",
                    )
                }
            },
            onQrStreamScanned = { assembler ->
                activeScannerMode = null
                state = SyncUiState.Syncing
                scope.launch {
                    // The first attempt passes no PIN, so decryption is tried with the local
                    // master key.
                    val result = performQrStreamSync(assembler)
                    when {
                        result.success -> {
                            state = SyncUiState.Success(count = result.syncedCount, isPro = result.isProActivated)
                            onSyncCompleted()
                        }
                        // The stream was encrypted with a PIN: ask for it before retrying.
                        result.errorMessage == "PIN_REQUIRED" -> {
                            // The PIN field is cleared and the assembler kept. Setting the state
                            // back to Idle means that closing the PIN prompt returns to the
                            // chooser rather than a progress dialog.
                            qrStreamPinInput = ""
                            pendingQrStreamAssembler = assembler
                            state = SyncUiState.Idle
                        }
                        else -> state = SyncUiState.Error(result.errorMessage.orEmpty())
                    }
                }
            },
            qrStreamMode = activeScannerMode == "qrstream",
        )
    }

    // Cancelling or dismissing the prompt drops the assembler, and because the state is Idle the
    // chooser appears again.
    pendingQrStreamAssembler?.let { assembler ->
        AlertDialog(
            onDismissRequest = { pendingQrStreamAssembler = null },
            title = { Text("Code PIN") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        "Saisissez le code PIN à 6 chiffres affiché sur votre écran PC pour déchiffrer et importer les identifiants :",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // The Valider button enables only when the text is exactly six characters
                    // long. The numeric keyboard is requested here, and length is the only check
                    // made.
                    OutlinedTextField(
                        value = qrStreamPinInput,
                        onValueChange = { qrStreamPinInput = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Code PIN") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true,
                    )
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        val pin = qrStreamPinInput
                        pendingQrStreamAssembler = null
                        state = SyncUiState.Syncing
                        scope.launch {
                            // pin was copied before pendingQrStreamAssembler was cleared, so the
                            // retry uses the typed value and the same assembler. A wrong PIN now
                            // produces the wrong-PIN message instead of the sentinel.
                            val result = performQrStreamSync(assembler, pin)
                            if (result.success) {
                                state = SyncUiState.Success(count = result.syncedCount, isPro = result.isProActivated)
                                onSyncCompleted()
                            } else {
                                state = SyncUiState.Error(result.errorMessage.orEmpty())
                            }
                        }
                    },
                    enabled = qrStreamPinInput.length == 6,
                ) { Text("Valider") }
            },
            dismissButton = {
                TextButton(onClick = { pendingQrStreamAssembler = null }) { Text("Annuler") }
            },
        )
        // Returning here keeps the progress dialog and the chooser from being composed at the same
        // time as the PIN prompt.
        return
    }

    // Closing the progress or result dialog resets the state and also calls onDismiss, so the
    // whole sync dialog closes rather than returning to the chooser.
    if (state !is SyncUiState.Idle) {
        SyncProgressDialog(state = state, onDismiss = {
            state = SyncUiState.Idle
            onDismiss()
        })
        return
    }

    // Shown only when no PIN prompt is pending and the state is Idle. Each card just sets
    // activeScannerMode, and scanning then runs through the onScanned or onQrStreamScanned
    // handlers above.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Synchronisation") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    text = "Choisissez votre transport Zero-Knowledge 100% hors-ligne :",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )

                // "wifi" has no branch of its own in the title or hint selection, so it uses the
                // generic text.
                TransportOptionCard(
                    icon = Icons.Default.Wifi,
                    title = "Wi-Fi LAN (Rapide)",
                    subtitle = "Synchronisation directe sur le même Wi-Fi local",
                    onClick = { activeScannerMode = "wifi" },
                )

                TransportOptionCard(
                    icon = Icons.Default.QrCode2,
                    title = "QR Codes Animés (Air-Gapped)",
                    subtitle = "Zéro réseau · Transfert optique pur caméra",
                    onClick = { activeScannerMode = "qrstream" },
                )

                TransportOptionCard(
                    icon = Icons.Default.Bluetooth,
                    title = "Bluetooth RFCOMM",
                    subtitle = "Direct PC ↔ Mobile sans Wi-Fi",
                    onClick = {
                        // Android 12+ needs the runtime Bluetooth connect permission.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) !=
                            PackageManager.PERMISSION_GRANTED
                        ) {
                            // The result arrives in btPermLauncher's callback, which either opens
                            // the scanner or reports the refusal.
                            btPermLauncher.launch(Manifest.permission.BLUETOOTH_CONNECT)
                        } else {
                            activeScannerMode = "bt"
                        }
                    },
                )

                // The "usb" mode only changes the scanner's text. The scanned payload still goes
                // through performMobileLanSync, which chooses the client from the payload itself.
                TransportOptionCard(
                    icon = Icons.Default.Usb,
                    title = "Câble USB (Tunnel ADB)",
                    subtitle = "Filaire ultra-rapide via câble USB",
                    onClick = { activeScannerMode = "usb" },
                )

                Card(
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
                    ),
                ) {
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(10.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        Text("Transfert de fichier", fontWeight = FontWeight.SemiBold)
                        Text(
                            "Déplacez un export chiffré .mdelta via câble, cloud ou partage, puis saisissez le mot de passe maître sur les deux appareils.",
                            modifier = Modifier.padding(bottom = 8.dp),
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.fillMaxWidth()) {
                            // The string is only the file name suggested to the save picker, and
                            // the user can change it.
                            Button(onClick = { exportLauncher.launch("dravetro-export.mdelta") }) {
                                Text("Exporter")
                            }
                            Button(onClick = { importLauncher.launch(arrayOf("*/*")) }) {
                                Text("Importer")
                            }
                        }
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Fermer") }
        },
    )
}

/**
 * A clickable card that lays out the icon in the primary colour, the bold title and the muted
 * subtitle in one row. The whole card is the click target.
 */
@Composable
private fun TransportOptionCard(
    icon: ImageVector,
    title: String,
    subtitle: String,
    onClick: () -> Unit,
) {
    Card(
        onClick = onClick,
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
        ),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The content description is null, so the icon is not announced separately from the
            // title text.
            Icon(icon, null, Modifier.size(22.dp), tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(10.dp))
            Column {
                Text(
                    title,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text(
                    subtitle,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * Shows the Syncing, Success or Error phase of a sync. During Syncing it cannot be dismissed and
 * shows no button. Other phases close through onDismiss.
 */
@Composable
fun SyncProgressDialog(state: SyncUiState, onDismiss: () -> Unit) {
    // Nothing is drawn for Idle. The caller already checks this, and the guard makes the function
    // safe to call with any state.
    if (state is SyncUiState.Idle) return

    // Back presses and outside taps are ignored while Syncing, so the dialog stays until the work
    // finishes and the state changes.
    AlertDialog(
        onDismissRequest = { if (state !is SyncUiState.Syncing) onDismiss() },
        title = {
            Text(
                text = when (state) {
                    is SyncUiState.Syncing -> "Synchronisation avec le PC"
                    is SyncUiState.Success -> "Synchronisation réussie !"
                    is SyncUiState.Error -> "Échec de synchronisation"
                    else -> ""
                },
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
        },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
            ) {
                when (state) {
                    is SyncUiState.Syncing -> {
                        Text(
                            "Échange chiffré Zero-Knowledge en cours...\n\n🔒 X25519 · AES-256-GCM",
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    is SyncUiState.Success -> {
                        // The licence line is appended only when the result set isPro.
                        val proMsg = if (state.isPro) {
                            "\n\n⭐ Licence Solo Pro activée et synchronisée avec le PC !"
                        } else {
                            ""
                        }
                        // A count of 0 shows "Identifiants à jour." For example, a count of 3
                        // gives "3 identifiant(s) synchronisé(s)." and, when isPro is set, the
                        // licence line follows it.
                        val importedMsg = if (state.count > 0) {
                            "${state.count} identifiant(s) synchronisé(s)."
                        } else {
                            "Identifiants à jour."
                        }
                        Text(
                            "Votre coffre-fort et votre ordinateur sont désormais synchronisés !\n\n$importedMsg$proMsg",
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    is SyncUiState.Error -> {
                        // The message can be empty, because callers pass result.errorMessage.orEmpty().
                        Text(
                            state.message,
                            color = MaterialTheme.colorScheme.error,
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    else -> Unit
                }
            }
        },
        confirmButton = {
            if (state !is SyncUiState.Syncing) {
                // Shown only once syncing is over. In MultiTransportSyncDialog this resets the
                // state and closes the whole dialog.
                Button(onClick = onDismiss) {
                    Text("OK")
                }
            }
        },
        icon = {
            when (state) {
                is SyncUiState.Syncing -> CircularProgressIndicator()
                is SyncUiState.Success -> Icon(
                    Icons.Default.QrCodeScanner,
                    null,
                    Modifier.size(48.dp),
                    tint = MaterialTheme.colorScheme.primary,
                )
                is SyncUiState.Error -> Icon(
                    Icons.Default.QrCodeScanner,
                    null,
                    Modifier.size(48.dp),
                    tint = MaterialTheme.colorScheme.error,
                )
                else -> Unit
            }
        },
    )
}

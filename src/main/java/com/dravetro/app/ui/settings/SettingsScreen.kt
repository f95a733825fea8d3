/*
 * The settings screen: it owns the states and dialogs that SettingsLazyColumnContent's rows share,
 * the document launchers of the encrypted backup, and the small building blocks of its rows
 * (SettingsItem, SettingsSwitchItem, the section headers and the privacy footer).
 */
package com.dravetro.app.ui.settings

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.dravetro.app.BuildConfig
import com.dravetro.app.DravetroApp
import com.dravetro.app.R
import com.dravetro.app.core.backup.BackupEngine
import com.dravetro.app.core.license.LicenseManager
import com.dravetro.app.core.security.AutoLockManager.AutoLockTimeout
import com.dravetro.app.core.security.BiometricAuthHelper
import com.dravetro.app.core.security.DecoyVaultManager
import com.dravetro.app.core.util.LocaleHelper
import com.dravetro.app.ui.sync.MultiTransportSyncDialog
import kotlinx.coroutines.launch

private val languageNames = mapOf("en" to "English", "fr" to "Français")

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(onNavigateBack: () -> Unit, onNavigateToEmergency: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val backupEngine = remember { BackupEngine() }
    val selectedTimeout = remember { mutableStateOf(DravetroApp.autoLockManager.timeout) }
    val biometricEnabled = remember { mutableStateOf(BiometricAuthHelper.isBiometricEnrolled(context)) }
    val showTimeoutDialog = remember { mutableStateOf(false) }
    val showPanicPinDialog = remember { mutableStateOf(false) }
    val showSyncScannerDialog = remember { mutableStateOf(false) }
    val showExportPasswordDialog = remember { mutableStateOf(false) }
    val exportPassword = remember { mutableStateOf("") }
    val isProcessingBackup = remember { mutableStateOf(false) }
    val showImportPasswordDialog = remember { mutableStateOf(false) }
    val importPassword = remember { mutableStateOf("") }
    val pendingImportBytes = remember { mutableStateOf<ByteArray?>(null) }
    val showLanguageDialog = remember { mutableStateOf(false) }
    val showActivationDialog = remember { mutableStateOf(false) }
    val showDeveloperDialog = remember { mutableStateOf(false) }
    val licenseRefreshTrigger = remember { mutableStateOf(0) }
    val licenseStatus = remember(licenseRefreshTrigger.value) { LicenseManager.getLicenseStatus(context) }
    val currentLang = LocaleHelper.getSelectedLanguage(context)

    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { uri ->
        if (uri != null) scope.launch {
            exportEncryptedBackup(snackbarHostState, context, isProcessingBackup, exportPassword, backupEngine, uri)
        }
    }
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch {
            importEncryptedBackup(snackbarHostState, context, uri, pendingImportBytes, showImportPasswordDialog)
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.settings_title)) },
                navigationIcon = { BackIcon(onNavigateBack) },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            content = SettingsLazyColumnContent(
                context, scope, snackbarHostState, selectedTimeout, showTimeoutDialog, biometricEnabled,
                showPanicPinDialog, showSyncScannerDialog, showExportPasswordDialog, importLauncher,
                languageNames[currentLang] ?: currentLang, showLanguageDialog, licenseStatus,
                showActivationDialog, showDeveloperDialog, onNavigateToEmergency,
            ),
        )
    }

    if (showTimeoutDialog.value) {
        AlertDialog(
            onDismissRequest = TimeoutDialogDismiss(showTimeoutDialog),
            title = { Text(stringResource(R.string.settings_autolock)) },
            text = {
                Column {
                    AutoLockTimeout.entries.forEach { timeout ->
                        Row(
                            Modifier.fillMaxWidth().clickable(onClick = TimeoutOptionSelect(timeout, selectedTimeout, showTimeoutDialog)),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            RadioButton(
                                selected = timeout == selectedTimeout.value,
                                onClick = TimeoutOptionSelect(timeout, selectedTimeout, showTimeoutDialog),
                            )
                            Text(getLocalizedLabel(timeout))
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = TimeoutDialogDismiss(showTimeoutDialog)) { Text(stringResource(R.string.action_close)) } },
        )
    }
    if (showLanguageDialog.value) {
        AlertDialog(
            onDismissRequest = LanguageDialogDismiss(showLanguageDialog),
            title = { Text(stringResource(R.string.settings_language_dialog_title)) },
            text = {
                Column {
                    TextButton(onClick = LanguageSelect(context, "en", showLanguageDialog)) { Text(languageNames.getValue("en")) }
                    TextButton(onClick = LanguageSelect(context, "fr", showLanguageDialog)) { Text(languageNames.getValue("fr")) }
                }
            },
            confirmButton = { TextButton(onClick = LanguageDialogDismiss(showLanguageDialog)) { Text(stringResource(R.string.action_cancel)) } },
        )
    }
    if (showPanicPinDialog.value) {
        val pin = remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { showPanicPinDialog.value = false },
            title = { Text("PIN") },
            text = { OutlinedTextField(pin.value, { pin.value = it }, label = { Text("PIN") }, singleLine = true) },
            confirmButton = {
                TextButton(onClick = {
                    if (pin.value.isBlank()) DecoyVaultManager.clearPanicPin(context) else DecoyVaultManager.setPanicPin(context, pin.value)
                    showPanicPinDialog.value = false
                    scope.launch { panicModeSnackbar(snackbarHostState) }
                }) { Text(stringResource(R.string.action_save)) }
            },
            dismissButton = { TextButton(onClick = { showPanicPinDialog.value = false }) { Text(stringResource(R.string.action_cancel)) } },
        )
    }
    if (showSyncScannerDialog.value) {
        MultiTransportSyncDialog(onDismiss = { showSyncScannerDialog.value = false })
    }
    if (showExportPasswordDialog.value) {
        PasswordDialog(
            title = stringResource(R.string.settings_export_backup),
            password = exportPassword,
            onPasswordChange = ExportPasswordChangeAction(exportPassword),
            onConfirm = ExportConfirmAction(exportPassword, showExportPasswordDialog, exportLauncher),
            onDismiss = ExportPasswordDismissAction(showExportPasswordDialog),
        )
    }
    if (showImportPasswordDialog.value) {
        PasswordDialog(
            title = stringResource(R.string.settings_import_backup),
            password = importPassword,
            onPasswordChange = ImportPasswordChange(importPassword),
            onConfirm = ImportConfirmClick(
                scope, pendingImportBytes, importPassword, showImportPasswordDialog, context,
                snackbarHostState, backupEngine, licenseRefreshTrigger,
            ),
            onDismiss = ImportDialogDismiss(showImportPasswordDialog, pendingImportBytes, importPassword),
        )
    }
    if (showActivationDialog.value) {
        val key = remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { showActivationDialog.value = false },
            title = { Text(licenseStatus.deviceId) },
            text = { OutlinedTextField(key.value, { key.value = it }, singleLine = true) },
            confirmButton = {
                TextButton(onClick = {
                    LicenseManager.activateLicense(context, key.value)
                        .onSuccess {
                            showActivationDialog.value = false
                            licenseRefreshTrigger.value++
                            scope.launch { proActivationSnackbar(snackbarHostState) }
                        }
                        .onFailure { error -> scope.launch { snackbarHostState.showSnackbar(error.message.orEmpty()) } }
                }) { Text(stringResource(R.string.action_ok)) }
            },
            dismissButton = { TextButton(onClick = { showActivationDialog.value = false }) { Text(stringResource(R.string.action_cancel)) } },
        )
    }
    if (showDeveloperDialog.value) {
        AlertDialog(
            onDismissRequest = { showDeveloperDialog.value = false },
            title = { Text(stringResource(R.string.app_name)) },
            text = { Text("${stringResource(R.string.settings_version)} ${BuildConfig.VERSION_NAME}") },
            confirmButton = { TextButton(onClick = { showDeveloperDialog.value = false }) { Text(stringResource(R.string.action_close)) } },
        )
    }
}

@Composable
private fun PasswordDialog(
    title: String,
    password: MutableState<String>,
    onPasswordChange: (String) -> Unit,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            OutlinedTextField(
                value = password.value,
                onValueChange = onPasswordChange,
                label = { Text(stringResource(R.string.lock_master_password_hint)) },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
            )
        },
        confirmButton = { TextButton(onClick = onConfirm) { Text(stringResource(R.string.action_ok)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_cancel)) } },
    )
}

@Composable
fun getLocalizedLabel(timeout: AutoLockTimeout): String = stringResource(
    when (timeout) {
        AutoLockTimeout.IMMEDIATELY -> R.string.settings_autolock_immediately
        AutoLockTimeout.AFTER_1_MIN -> R.string.settings_autolock_1min
        AutoLockTimeout.AFTER_5_MIN -> R.string.settings_autolock_5min
        AutoLockTimeout.AFTER_15_MIN -> R.string.settings_autolock_15min
        AutoLockTimeout.AFTER_30_MIN -> R.string.settings_autolock_30min
        AutoLockTimeout.NEVER -> R.string.settings_autolock_never
    }
)

@Composable
fun SettingsItem(
    icon: ImageVector,
    title: String,
    subtitle: String,
    onClick: () -> Unit,
    iconColor: Color = MaterialTheme.colorScheme.primary,
) {
    ListItem(
        headlineContent = { Text(title) },
        supportingContent = { Text(subtitle) },
        leadingContent = { Icon(icon, contentDescription = null, tint = iconColor) },
        modifier = Modifier.clickable(onClick = onClick),
    )
}

@Composable
fun SettingsSwitchItem(
    icon: ImageVector,
    title: String,
    subtitle: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    ListItem(
        headlineContent = { Text(title) },
        supportingContent = { Text(subtitle) },
        leadingContent = { Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary) },
        trailingContent = { Switch(checked = checked, onCheckedChange = onCheckedChange) },
        colors = ListItemDefaults.colors(),
    )
}

@Composable
private fun SectionHeader(title: String) {
    Text(
        title,
        style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(start = 16.dp, top = 16.dp, bottom = 4.dp),
    )
}

@Composable
fun SecurityHeader() = SectionHeader(stringResource(R.string.settings_section_security))

@Composable
fun BackupHeader() = SectionHeader(stringResource(R.string.settings_section_backups))

@Composable
fun AppearanceHeader() = SectionHeader(stringResource(R.string.settings_section_general))

@Composable
fun LicenseHeader() = SectionHeader(stringResource(R.string.settings_section_about))

@Composable
fun PrivacyFooter() {
    Text(
        stringResource(R.string.settings_security_summary),
        style = MaterialTheme.typography.bodySmall,
        modifier = Modifier.fillMaxWidth().padding(16.dp),
    )
}

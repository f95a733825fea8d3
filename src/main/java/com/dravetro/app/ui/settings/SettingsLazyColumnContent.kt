/*
 * Builds the settings screen's list by appending rows in a fixed order, grouped under security,
 * backup, appearance and license headers and ending with a privacy footer. It shares MutableState
 * flags with the hosting composable. Many rows only set a flag to true, and showing the matching
 * dialog is left to whoever reads that flag. State values are read inside each item lambda, so
 * only that row recomposes when they change.
 */
package com.dravetro.app.ui.settings

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.dravetro.app.core.license.LicenseManager
import com.dravetro.app.core.security.AutoLockManager
import kotlinx.coroutines.CoroutineScope

/**
 * Lambda for `LazyColumn` content.
 */
internal class SettingsLazyColumnContent(
    private val context: Context,
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
    private val selectedTimeout: MutableState<AutoLockManager.AutoLockTimeout>,
    private val showTimeoutDialog: MutableState<Boolean>,
    private val biometricEnabled: MutableState<Boolean>,
    private val showPanicPinDialog: MutableState<Boolean>,
    private val showSyncScannerDialog: MutableState<Boolean>,
    private val showExportPasswordDialog: MutableState<Boolean>,
    private val importLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val currentLangName: String,
    private val showLanguageDialog: MutableState<Boolean>,
    private val licenseStatus: LicenseManager.LicenseStatus,
    private val showActivationDialog: MutableState<Boolean>,
    private val showDeveloperDialog: MutableState<Boolean>,
    private val onNavigateToEmergencySheet: () -> Unit,
) : Function1<LazyListScope, Unit> {
    /**
     * The order of the item calls is the order on screen. Headers are items too, so a row added
     * right after a header appears in that header's section.
     */
    override fun invoke(lazyColumn: LazyListScope) {
        lazyColumn.item { SecurityHeader() }
        // Reading selectedTimeout.value inside this lambda, rather than in the constructor, lets
        // the row show a new timeout without rebuilding the list.
        lazyColumn.item {
            AutoLockItem(
                selectedTimeout = selectedTimeout,
                showTimeoutDialog = showTimeoutDialog,
            )
        }
        lazyColumn.item {
            // This row gets context, scope and the snackbar instead of a click callback, so any
            // toggle work and its feedback happen inside that composable.
            BiometricSwitchItem(
                biometricEnabled = biometricEnabled,
                context = context,
                scope = scope,
                snackbarHostState = snackbarHostState,
            )
        }
        lazyColumn.item {
            PanicPinItem(
                context = context,
                showPanicPinDialog = showPanicPinDialog,
            )
        }
        lazyColumn.item {
            AutofillSettingItem(context = context, scope = scope, snackbarHostState = snackbarHostState)
        }
        lazyColumn.item { BackupHeader() }
        lazyColumn.item {
            SyncScannerSettingItem(showSyncScannerDialog = showSyncScannerDialog)
        }
        lazyColumn.item {
            ExportBackupSettingItem(showExportPasswordDialog = showExportPasswordDialog)
        }
        lazyColumn.item {
            ImportBackupSettingItem(importLauncher = importLauncher)
        }
        lazyColumn.item {
            // Navigation is passed straight through, with no dialog flag in between.
            EmergencySheetSettingItem(onNavigateToEmergencySheet = onNavigateToEmergencySheet)
        }
        lazyColumn.item { AppearanceHeader() }
        lazyColumn.item {
            LanguageSettingItem(
                currentLangName = currentLangName,
                showLanguageDialog = showLanguageDialog,
            )
        }
        lazyColumn.item { LicenseHeader() }
        lazyColumn.item {
            LicenseStatusItem(
                licenseStatus = licenseStatus,
                showActivationDialog = showActivationDialog,
            )
        }
        lazyColumn.item {
            DeveloperItem(showDeveloperDialog = showDeveloperDialog)
        }
        lazyColumn.item { PrivacyFooter() }
    }
}

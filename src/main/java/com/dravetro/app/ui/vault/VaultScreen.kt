/*
 * The vault's main screen. It lists the VaultViewModel's items narrowed by the search text and the
 * chosen category chip (all, favourites or one CredentialCategory key), one CredentialCard per
 * item through VaultItemsBlock. The top bar holds the sync and lock buttons, the bottom bar the
 * main tabs, and the add button goes through AddItemOrTrialAction, so an expired trial opens the
 * trial-expired dialog (device id copy, WhatsApp and order actions) instead of the add form. While
 * the trial runs a dismissible VaultTrialBanner shows the days left. A pending backup reminder,
 * set when the recovery words were not confirmed at onboarding, opens a dialog that leads to the
 * emergency sheet or is dismissed.
 */
package com.dravetro.app.ui.vault

import android.content.Context
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dravetro.app.R
import com.dravetro.app.core.license.LicenseManager
import com.dravetro.app.domain.model.CredentialCategory
import com.dravetro.app.ui.common.DravetroBottomBar
import com.dravetro.app.ui.sync.MultiTransportSyncDialog

/** Filter chips in display order: the two pseudo-categories, then every stored category key. */
private val categoryChips: List<Pair<String, Int>> = listOf(
    "ALL" to R.string.category_all,
    "FAVORITES" to R.string.category_favorites,
    CredentialCategory.LOGINS.key to R.string.category_logins,
    CredentialCategory.CARDS.key to R.string.category_cards,
    CredentialCategory.NOTES.key to R.string.category_notes,
    CredentialCategory.APPS.key to R.string.category_apps,
)

/**
 * Keeps the items in the chosen category ("ALL" keeps every item, "FAVORITES" the favourites)
 * whose title, username or website contains the trimmed query, ignoring case.
 */
internal fun filterVaultItems(
    items: List<VaultItemUi>,
    searchQuery: String,
    selectedCategory: String,
): List<VaultItemUi> {
    // Trimmed once, so surrounding spaces do not count: "  mail " becomes "mail" and matches a
    // title "Gmail". A query of only spaces becomes empty and filters nothing.
    val query = searchQuery.trim()
    // Keeps the input order. Each item has to pass both the category test and the text test.
    return items.filter { item ->
        val inCategory = when (selectedCategory) {
            "ALL" -> true
            "FAVORITES" -> item.isFavorite
            else -> item.category.equals(selectedCategory, ignoreCase = true)
        }
        // An empty query keeps every item in the category. Otherwise one case-insensitive
        // substring hit in title, username or url is enough, e.g. "SHOP" matches a url
        // "shop.example.net". Notes are never searched. The chip keys "ALL" and "FAVORITES" are
        // matched exactly, while a category key is compared ignoring case.
        inCategory && (
            query.isEmpty() ||
                item.title.contains(query, ignoreCase = true) ||
                item.username.contains(query, ignoreCase = true) ||
                item.url.contains(query, ignoreCase = true)
            )
    }
}

/**
 * Reads items, search text and category from the view model and filters them locally. The four
 * callbacks hand navigation back to the caller. Dialog flags are held as MutableState objects and
 * passed into helper actions, which can open or close the dialogs from inside the list, the banner
 * and the top bar.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VaultScreen(
    onAddClick: () -> Unit,
    onItemClick: (String) -> Unit,
    onLockClick: () -> Unit,
    onNavigate: (String) -> Unit,
    viewModel: VaultViewModel = viewModel(),
) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val snackbarHostState = remember { SnackbarHostState() }

    // collectAsState without an initial value reads the current value of each flow. Any new
    // emission recomposes the screen and, through the keys at the filter, recomputes the list.
    val items by viewModel.items.collectAsState()
    val searchQuery by viewModel.searchQuery.collectAsState()
    val selectedCategory by viewModel.selectedCategory.collectAsState()

    // Remembered per context, so the license status is computed when the screen enters
    // composition. It is not read again while the screen stays. The trial check, the banner and
    // the dialog's device id all use this one snapshot.
    val licenseStatus = remember(context) { LicenseManager.getLicenseStatus(context) }
    val isTrialExpired = licenseStatus.state == LicenseManager.LicenseState.TRIAL_EXPIRED

    // Passed as objects, not values, so the helper actions receive them and can set or clear them.
    val showTrialExpiredDialog = remember { mutableStateOf(false) }
    val showSyncScannerDialog = remember { mutableStateOf(false) }
    val isReminderDismissed = remember { mutableStateOf(false) }
    // Opens the private "dravetro_vault_prefs" preferences file once per context; the reminder
    // flag and both reminder buttons use it.
    val backupPrefs = remember(context) {
        context.getSharedPreferences("dravetro_vault_prefs", Context.MODE_PRIVATE)
    }
    // The flag is read only once, with false when the key is absent. Later changes to the
    // preference do not reopen the dialog during this composition.
    val showBackupReminder = remember {
        mutableStateOf(backupPrefs.getBoolean("pending_backup_reminder", false))
    }

    // Filtering runs again only when one of the three inputs changes, not on every recomposition.
    val filteredItems = remember(items, searchQuery, selectedCategory) {
        filterVaultItems(items, searchQuery, selectedCategory)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.vault_title)) },
                actions = {
                    VaultTopBarActions(
                        onLockVault = onLockClick,
                        showSyncScannerDialog = showSyncScannerDialog
                    )
                }
            )
        },
        bottomBar = { DravetroBottomBar(selectedRoute = "vault", onNavigate = onNavigate) },
        snackbarHost = { SnackbarHost(hostState = snackbarHostState) },
        floatingActionButton = {
            FloatingActionButton(
                onClick = remember(isTrialExpired, onAddClick) {
                    // Rebuilt only when the trial state or the add callback changes, so the button
                    // keeps the same click handler across other recompositions.
                    AddItemOrTrialAction(isTrialExpired, onAddClick, showTrialExpiredDialog)
                }
            ) {
                Icon(Icons.Default.Add, contentDescription = stringResource(R.string.vault_add))
            }
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
        ) {
            // The banner shows only during an active trial and until isReminderDismissed is set.
            // That flag is handed to the banner, which can set it, and it lives in memory only, so
            // the banner comes back after the screen leaves composition.
            if (licenseStatus.state == LicenseManager.LicenseState.TRIAL_ACTIVE && !isReminderDismissed.value) {
                // Built once per license status; the same dialog flag and dismissal flag are
                // shared with the rest of the screen.
                val banner = remember(licenseStatus) {
                    VaultTrialBanner(licenseStatus, showTrialExpiredDialog, isReminderDismissed)
                }
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.tertiaryContainer
                    )
                ) {
                    // Card content runs with a ColumnScope receiver, which is passed on here so
                    // the banner lays itself out as part of the card's column.
                    banner(this)
                }
            }

            // The field shows the view model's searchQuery and sends changes back through
            // UpdateSearchQuery. Typed text round-trips through the view model before it appears.
            OutlinedTextField(
                value = searchQuery,
                onValueChange = remember(viewModel) { UpdateSearchQuery(viewModel) },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 4.dp),
                placeholder = { Text(stringResource(R.string.vault_search)) },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                singleLine = true
            )

            // Remembered per view model, so every chip below gets the same handler instance.
            val onSelectCategory = remember(viewModel) { SelectCategory(viewModel) }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // A chip is selected only when its key equals selectedCategory exactly, so only
                // one of the six chips can be highlighted.
                categoryChips.forEach { (key, labelRes) ->
                    FilterChip(
                        selected = selectedCategory == key,
                        onClick = { onSelectCategory(key) },
                        label = { Text(stringResource(labelRes)) }
                    )
                }
            }

            // The same empty message covers an empty vault and a search or category that excludes
            // every item.
            if (filteredItems.isEmpty()) {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(32.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = stringResource(R.string.vault_empty),
                        style = MaterialTheme.typography.bodyLarge,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            } else {
                // VaultItemsBlock supplies the list content. It gets the trial state and the
                // dialog flag, so actions on a card can open the trial-expired dialog instead of
                // acting.
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    content = VaultItemsBlock(
                        filteredItems = filteredItems,
                        snackbarHostState = snackbarHostState,
                        onEditItem = onItemClick,
                        isTrialExpired = isTrialExpired,
                        showTrialExpiredDialog = showTrialExpiredDialog,
                        viewModel = viewModel
                    )
                )
            }
        }
    }

    // Any holder of showTrialExpiredDialog can open the dialog: the add button's action, the
    // banner and the item block. Dismissing it only clears the flag.
    if (showTrialExpiredDialog.value) {
        // Taken from the snapshot at the top of the screen, so it is the id the license check saw.
        val deviceId = licenseStatus.deviceId
        AlertDialog(
            onDismissRequest = { showTrialExpiredDialog.value = false },
            title = { Text("Période d'essai terminée") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        "Votre essai de ${LicenseManager.TRIAL_DURATION_DAYS} jours est terminé. " +
                            "Activez Dravetro Pro pour ajouter et modifier des éléments."
                    )
                    Text("ID de l'appareil :", style = MaterialTheme.typography.labelMedium)
                    // Monospace keeps each character of the id distinct for someone copying it by
                    // hand.
                    Text(deviceId, fontFamily = FontFamily.Monospace)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Both buttons get the clipboard, the id and the context, so each can copy
                        // the id before going on.
                        TextButton(onClick = CopyDeviceIdAction(clipboard, deviceId, context)) {
                            Text("Copier l'ID")
                        }
                        TextButton(onClick = OpenWhatsAppWithIdAction(clipboard, deviceId, context)) {
                            Text("Envoyer l'ID")
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = OrderActivationKeyAction(context)) {
                    // The confirm button starts the order action built from the context alone; the
                    // device id is not passed to it.
                    Text("Commander une clé")
                }
            },
            dismissButton = {
                TextButton(onClick = { showTrialExpiredDialog.value = false }) {
                    Text(stringResource(R.string.action_close))
                }
            }
        )
    }

    // Dismissing by tapping outside only hides the dialog for now and leaves the preference
    // untouched. Both buttons also receive backupPrefs along with the flag.
    if (showBackupReminder.value) {
        AlertDialog(
            onDismissRequest = { showBackupReminder.value = false },
            title = { Text("Sauvegardez votre phrase de récupération") },
            text = {
                Text(
                    "Vous n'avez pas confirmé la sauvegarde de vos mots de récupération. " +
                        "Créez votre feuille d'urgence pour pouvoir récupérer votre coffre."
                )
            },
            confirmButton = {
                TextButton(onClick = EmergencySheetNavigationAction(backupPrefs, onNavigate, showBackupReminder)) {
                    // The confirm action gets onNavigate, so it leaves this screen as well as
                    // closing the dialog.
                    Text("Créer la feuille d'urgence")
                }
            },
            dismissButton = {
                TextButton(onClick = DismissBackupReminderAction(backupPrefs, showBackupReminder)) {
                    // "Later" gets the preferences and the flag, but no navigation.
                    Text("Plus tard")
                }
            }
        )
    }

    // VaultTopBarActions sets this flag; the dialog's own dismissal clears it.
    if (showSyncScannerDialog.value) {
        MultiTransportSyncDialog(onDismiss = { showSyncScannerDialog.value = false })
    }
}

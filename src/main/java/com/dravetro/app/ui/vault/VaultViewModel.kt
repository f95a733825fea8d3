/*
 * Holds the vault screen's state as read-only StateFlows: the item list, the search text and the
 * chosen category. On creation it fills the list with fixed placeholder entries when
 * DecoyVaultManager reports the decoy as active, or else by collecting the repository's
 * active-credentials flow and mapping each credential to a VaultItemUi. Favorite toggling and
 * deletion (permanent) go to the same repository in viewModelScope, and each repository step is
 * skipped when DravetroApp has no repository. Copies go through ClipboardCleaner, which clears the
 * clipboard after its delay.
 */
package com.dravetro.app.ui.vault

import com.dravetro.app.domain.model.Credential
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dravetro.app.DravetroApp
import com.dravetro.app.core.security.ClipboardCleaner
import com.dravetro.app.core.security.DecoyVaultManager
import com.dravetro.app.domain.repository.CredentialRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class VaultViewModel : ViewModel() {

    private val _items = MutableStateFlow<List<VaultItemUi>>(emptyList())
    val items: StateFlow<List<VaultItemUi>> = _items.asStateFlow()

    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    /**
     * Starts at "ALL", and selectCategory accepts any string; this class filters items neither by
     * it nor by the search query.
     */
    private val _selectedCategory = MutableStateFlow("ALL")
    val selectedCategory: StateFlow<String> = _selectedCategory.asStateFlow()

    /**
     * A getter, not a stored value, so each access reads DravetroApp's current repository and may
     * see null.
     */
    private val repository: CredentialRepository?
        get() = DravetroApp.credentialRepository

    private val clipboardCleaner by lazy { ClipboardCleaner(DravetroApp.instance) }

    /** The running repository collection, cancelled when the list is loaded again. */
    private var loadJob: Job? = null

    init {
        loadItems()
    }

    fun loadItems() {
        loadJob?.cancel()
        // While the decoy vault is active, only harmless placeholder entries are shown
        if (DecoyVaultManager.isDecoyActive()) {
            _items.value = listOf(
                VaultItemUi(
                    id = "decoy-1",
                    title = "Wi-Fi Domicile",
                    username = "Fibre_Maison",
                    passwordPlaintext = "RouteurWifi2024!",
                    category = "LOGINS",
                    isFavorite = true
                ),
                VaultItemUi(
                    id = "decoy-2",
                    title = "Compte Forum Auto",
                    username = "visiteur_algerie",
                    passwordPlaintext = "PassAuto2023",
                    category = "LOGINS",
                    isFavorite = false
                )
            )
            // Returning here keeps repository collection from starting, so only the placeholders
            // reach _items.
            return
        }
        // With no repository the list keeps its previous value, which is empty on the first load.
        val repo = repository ?: return
        loadJob = viewModelScope.launch {
            try {
                // collect suspends while the flow runs and replaces the whole list on each
                // emission; null url, notes and TOTP secret become empty strings, and hasTotp is
                // true only for a non-blank secret.
                repo.getAllActiveFlow().collect { credentialsList ->
                    _items.value = credentialsList.map { it.toVaultItemUi() }
                }
            } catch (e: Throwable) {
                // Failures are only logged, and the list keeps its last emitted value.
                Log.e("VaultViewModel", "Error collecting active credentials flow", e)
            }
        }
    }

    fun updateSearchQuery(query: String) {
        _searchQuery.value = query
    }

    fun selectCategory(category: String) {
        _selectedCategory.value = category
    }

    fun toggleFavorite(itemId: String) {
        val repo = repository ?: return
        viewModelScope.launch {
            // No result or error comes back here; any change reaches the list only if the
            // repository flow emits again.
            repo.toggleFavorite(itemId)
        }
    }

    fun deleteItem(itemId: String) {
        val repo = repository ?: return
        viewModelScope.launch {
            repo.deletePermanently(itemId)
        }
    }

    fun copyPassword(item: VaultItemUi) {
        clipboardCleaner.copyWithAutoClear(text = item.passwordPlaintext, scope = viewModelScope)
    }

    fun copyUsername(item: VaultItemUi) {
        clipboardCleaner.copyWithAutoClear(text = item.username, scope = viewModelScope, label = "Dravetro Username")
    }
}

/** The form's view of a stored credential; null url, notes and TOTP secret become empty strings. */
internal fun Credential.toVaultItemUi() = VaultItemUi(
    id = id,
    title = title,
    username = username,
    passwordPlaintext = passwordPlaintext,
    url = url ?: "",
    notes = notesPlaintext ?: "",
    category = category.key,
    isFavorite = isFavorite,
    hasTotp = !totpSecretPlaintext.isNullOrBlank(),
    totpSecret = totpSecretPlaintext ?: "",
    updatedAt = updatedAt
)

/*
 * Renders vault entries as lazy list rows, one CredentialCard per filtered item, by acting as a
 * function that a LazyListScope builder can invoke. Each row sends copy, favorite and delete actions
 * to the view model and, once the trial has expired, routes edits to a shared dialog flag.
 */
package com.dravetro.app.ui.vault

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class VaultItemsBlock(
    private val filteredItems: List<VaultItemUi>,
    private val snackbarHostState: SnackbarHostState,
    private val onEditItem: (String) -> Unit,
    private val isTrialExpired: Boolean,
    private val showTrialExpiredDialog: MutableState<Boolean>,
    private val viewModel: VaultViewModel
) : (LazyListScope) -> Unit {
    override fun invoke(lazyListScope: LazyListScope) {
        lazyListScope.items(
            count = filteredItems.size,
            key = { idx -> filteredItems[idx].id },
            contentType = { null }
        ) { idx ->
            val item = filteredItems[idx]
            // Editing is blocked once the trial has expired; the dialog is shown instead.
            val onEdit = remember(onEditItem, item) {
                {
                    if (isTrialExpired) {
                        showTrialExpiredDialog.value = true
                    } else {
                        onEditItem(item.id)
                    }
                }
            }
            val onCopyPassword = { viewModel.copyPassword(item) }
            val onCopyUsername = { viewModel.copyUsername(item) }
            // Remembered without keys, since it only sets the shared flag and captures nothing
            // that changes per item.
            val onSpDialog = remember { { showTrialExpiredDialog.value = true } }
            CredentialCard(
                item = item,
                snackbarHostState = snackbarHostState,
                onEdit = onEdit,
                onCopyPassword = onCopyPassword,
                onCopyUsername = onCopyUsername,
                isTrialExpired = isTrialExpired,
                onShowTrialExpiredDialog = onSpDialog,
                onToggleFavorite = remember(item) { ToggleFavoriteAction(viewModel, item) },
                onDelete = remember(item) { DeleteItemAction(viewModel, item) }
            )
        }
    }
}

/*
 * Calls VaultViewModel.toggleFavorite with the id of the item captured at construction.
 */
package com.dravetro.app.ui.vault

internal class ToggleFavoriteAction(
    private val viewModel: VaultViewModel,
    private val item: VaultItemUi
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleFavorite(item.id)
    }
}

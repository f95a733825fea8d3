/*
 * Calls VaultViewModel.deleteItem with the captured item's id, with no confirmation step here.
 */
package com.dravetro.app.ui.vault

internal class DeleteItemAction(
    private val viewModel: VaultViewModel,
    private val item: VaultItemUi
) : () -> Unit {
    override fun invoke() {
        viewModel.deleteItem(item.id)
    }
}

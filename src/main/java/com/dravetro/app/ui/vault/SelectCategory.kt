/*
 * Forwards each chosen category string to VaultViewModel.selectCategory unchanged.
 */
package com.dravetro.app.ui.vault

internal class SelectCategory(
    private val viewModel: VaultViewModel
) : (
    String
) -> Unit {
    override fun invoke(category: String) {
        viewModel.selectCategory(category)
    }
}

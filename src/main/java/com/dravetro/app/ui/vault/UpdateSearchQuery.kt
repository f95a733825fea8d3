/*
 * Forwards each search query string to VaultViewModel.updateSearchQuery unchanged.
 */
package com.dravetro.app.ui.vault

internal class UpdateSearchQuery(
    private val viewModel: VaultViewModel
) : (
    String
) -> Unit {
    override fun invoke(query: String) {
        viewModel.updateSearchQuery(query)
    }
}

/*
 * Returns a VaultItemUi's id typed as Any, the shape a key selector takes.
 */
package com.dravetro.app.ui.vault

internal object VaultItemIdSelector : (
    VaultItemUi
) -> Any {
    override fun invoke(item: VaultItemUi): Any {
        return item.id
    }
}

/*
 * Edit handler that only raises the dialog flag once the trial has expired, and otherwise passes
 * the item's id to onEditItem. isTrialExpired is fixed when the instance is built.
 */
package com.dravetro.app.ui.vault

import androidx.compose.runtime.MutableState

internal class VaultItemEditAction(
    private val isTrialExpired: Boolean,
    private val onEditItem: Function1<String, Unit>,
    private val item: VaultItemUi,
    private val showTrialExpiredDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        if (isTrialExpired) {
            showTrialExpiredDialog.value = true
        } else {
            onEditItem.invoke(item.id)
        }
    }
}

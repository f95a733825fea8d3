/*
 * Navigation route strings kept in one place.
 */
package com.dravetro.app.presentation

object DravetroRoutes {
    const val ONBOARDING = "onboarding"
    const val LOCK = "lock"
    const val VAULT = "vault"
    const val TOTP = "totp"
    const val GENERATOR = "generator"
    const val SETTINGS = "settings"
    const val VAULT_ADD = "vault_add"
    const val VAULT_EDIT = "vault_edit/{itemId}"
    const val EMERGENCY_SHEET = "emergency_sheet"
    const val AUDIT = "audit"

    /**
     * Fills the {itemId} placeholder of VAULT_EDIT, so vaultEdit("42") gives "vault_edit/42".
     */
    fun vaultEdit(itemId: String) = "vault_edit/$itemId"
}

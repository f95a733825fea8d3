/*
 * Saves a login credential carrying a TOTP secret and returns null on success or the caught
 * Throwable on failure, instead of throwing.
 */
package com.dravetro.app.ui.totp

import com.dravetro.app.DravetroApp
import com.dravetro.app.domain.model.Credential
import com.dravetro.app.domain.model.CredentialCategory

internal suspend fun saveTotpEntryFailure(
    accountName: String,
    username: String,
    totpSecret: String,
): Throwable? = runCatching {
    val repo = DravetroApp.credentialRepository
        ?: error("Le coffre doit être déverrouillé avant d'ajouter un compte 2FA.")

    // A missing repository and a locked session both fail with the same message.
    check(DravetroApp.sessionManager.isUnlocked()) {
        "Le coffre doit être déverrouillé avant d'ajouter un compte 2FA."
    }

    repo.saveCredential(
        Credential(
            title = accountName,
            username = username,
            totpSecretPlaintext = totpSecret,
            category = CredentialCategory.LOGINS,
        ),
    )
}.exceptionOrNull()

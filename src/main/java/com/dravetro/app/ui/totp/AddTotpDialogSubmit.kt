/*
 * Validates the add dialog's account name and secret key, read from shared MutableState holders,
 * before calling onAdd. If a check fails, it writes a message to the error state and returns
 * without calling onAdd.
 */
package com.dravetro.app.ui.totp

import androidx.compose.runtime.MutableState
import com.dravetro.app.feature.totp.Base32

/** Action d’enregistrement du dialogue (validation puis onAdd). */
internal class AddTotpDialogSubmit(
    private val requiredFieldsError: String,
    private val onAdd: (accountName: String, secretKey: String) -> Unit,
    private val accountName: MutableState<String>,
    private val secretKey: MutableState<String>,
    private val error: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // A blank account name or key stops here with the caller-supplied message.
        if (addTotpDialogAccountName(accountName).isBlank() || addTotpDialogSecretKey(secretKey).isBlank()) {
            setAddTotpDialogError(error, requiredFieldsError)
            return
        }
        try {
            // The decoded value is discarded, so this call serves only as a check. Any exception
            // it throws skips onAdd and sets the Base32 message.
            Base32.decode(addTotpDialogSecretKey(secretKey), allowEmpty = false)
            onAdd(addTotpDialogAccountName(accountName).trim(), addTotpDialogSecretKey(secretKey).trim())
        } catch (_: Exception) {
            setAddTotpDialogError(error, "Clé secrète Base32 invalide (caractères autorisés: A-Z, 2-7)")
        }
    }
}

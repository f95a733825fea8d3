/*
 * Checks the scan confirmation dialog's fields before calling onConfirm, in the same order as the
 * add dialog. Both fields must be non-blank, and the key must pass Base32.decode.
 * onConfirm then receives trimmed values. Each failure writes a fixed message to the error state.
 */
package com.dravetro.app.ui.totp

import androidx.compose.runtime.MutableState
import com.dravetro.app.feature.totp.Base32

/** Action de validation du dialogue de confirmation scan (validation Base32 + onConfirm). */
internal class ConfirmScannedSubmit(
    private val onConfirm: (accountName: String, secretKey: String) -> Unit,
    private val accountName: MutableState<String>,
    private val secretKey: MutableState<String>,
    private val error: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        if (confirmScannedAccountName(accountName).isBlank() || confirmScannedSecretKey(secretKey).isBlank()) {
            setConfirmScannedError(error, "Tous les champs sont requis.")
            return
        }
        try {
            // The key is decoded untrimmed, while onConfirm receives it trimmed. An exception here
            // means onConfirm is never called.
            Base32.decode(confirmScannedSecretKey(secretKey), allowEmpty = false)
            onConfirm(
                confirmScannedAccountName(accountName).trim(),
                confirmScannedSecretKey(secretKey).trim(),
            )
        } catch (_: Exception) {
            setConfirmScannedError(error, "Clé secrète Base32 invalide")
        }
    }
}

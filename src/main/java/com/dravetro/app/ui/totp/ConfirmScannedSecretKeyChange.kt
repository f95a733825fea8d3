/*
 * Removes spaces and dashes from the confirmation key and uppercases it. Unlike the add dialog, it
 * does not parse otpauth URIs or clear errors.
 */
package com.dravetro.app.ui.totp

import androidx.compose.runtime.MutableState
import java.util.Locale

/** Callback clé secrète (confirmation scan). */
internal class ConfirmScannedSecretKeyChange(
    private val secretKey: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        val value = text.replace(" ", "").replace("-", "").uppercase(Locale.ROOT)
        setConfirmScannedSecretKey(secretKey, value)
    }
}

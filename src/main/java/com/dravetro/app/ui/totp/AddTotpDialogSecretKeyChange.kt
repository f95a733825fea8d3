/*
 * Normalizes each edit of the add dialog's secret field, stores the result, and then clears the
 * error state.
 */
package com.dravetro.app.ui.totp

import androidx.compose.runtime.MutableState
import com.dravetro.app.feature.totp.OtpAuthUriParser
import java.util.Locale

/** Callback onValueChange du champ clé secrète. */
internal class AddTotpDialogSecretKeyChange(
    private val secretKey: MutableState<String>,
    private val error: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        val value = text.let { input ->
            if (input.startsWith("otpauth://", ignoreCase = true)) {
                try {
                    OtpAuthUriParser.parse(input).secret
                } catch (_: Exception) {
                    input
                }
            } else {
                // Removes spaces and dashes, then uppercases with Locale.ROOT, so "abcd efgh-ijkl"
                // becomes "ABCDEFGHIJKL".
                input.replace(" ", "").replace("-", "").uppercase(Locale.ROOT)
            }
        }
        setAddTotpDialogSecretKey(secretKey, value)
        setAddTotpDialogError(error, null)
    }
}

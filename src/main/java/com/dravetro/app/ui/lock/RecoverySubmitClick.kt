/*
 * Checks a recovery phrase and new password, then resets the vault password on the IO dispatcher
 * and reports back through shared Compose states. The checks stop at the first failure, which sets
 * an error message.
 */
package com.dravetro.app.ui.lock

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dravetro.app.R
import com.dravetro.app.core.security.VaultKeyManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class RecoverySubmitClick(
    private val context: Context,
    private val scope: CoroutineScope,
    private val wordsInputState: MutableState<String>,
    private val errorMessageState: MutableState<String?>,
    private val newPasswordState: MutableState<String>,
    private val confirmPasswordState: MutableState<String>,
    private val isProcessingState: MutableState<Boolean>,
    private val onRecoverySuccess: () -> Unit
) : () -> Unit {
    override fun invoke() {
        // Splits on any run of whitespace, commas or semicolons, so "a, b;c" gives three words.
        // Blank pieces, such as one before a leading comma, are dropped.
        val words = wordsInputState.value.trim().split(Regex("[\\s,;\\n]+")).filter { it.isNotBlank() }
        // Exactly 24 words are required, and the error message includes the count that was found.
        if (words.size != 24) {
            errorMessageState.value = context.getString(R.string.recovery_error_words_count, words.size)
            return
        }
        if (newPasswordState.value.length < 8) {
            errorMessageState.value = context.getString(R.string.onboarding_error_min_length)
            return
        }
        if (newPasswordState.value != confirmPasswordState.value) {
            errorMessageState.value = context.getString(R.string.onboarding_error_mismatch)
            return
        }

        // The processing flag is raised and any old error is cleared before the work starts.
        isProcessingState.value = true
        errorMessageState.value = null
        scope.launch(Dispatchers.IO) {
            val passwordChars = newPasswordState.value.toCharArray()
            val result = VaultKeyManager.resetPasswordWithRecovery(
                context,
                words,
                passwordChars
            )
            // State updates and the success callback run back on the main dispatcher. Any failed
            // result maps to one generic message.
            withContext(Dispatchers.Main) {
                isProcessingState.value = false
                if (result.isSuccess) {
                    onRecoverySuccess()
                } else {
                    errorMessageState.value = context.getString(R.string.recovery_error_failed)
                }
            }
        }
    }
}

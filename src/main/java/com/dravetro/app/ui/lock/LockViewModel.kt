/*
 * Drives the lock screen by holding one LockUiState in a StateFlow and swapping in copies as
 * unlock attempts progress. A password unlock first tests the input as a panic PIN, which turns on
 * the decoy vault and reports success without deriving any key. Otherwise it turns the decoy off,
 * derives the key off the main thread and wipes the password characters afterwards. A biometric
 * unlock passes the key from its callback to DravetroApp.unlockVault.
 */
package com.dravetro.app.ui.lock

import android.content.Context
import android.util.Log
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dravetro.app.DravetroApp
import com.dravetro.app.R
import com.dravetro.app.core.crypto.CryptoMemory
import com.dravetro.app.core.security.BiometricAuthHelper
import com.dravetro.app.core.security.DecoyVaultManager
import com.dravetro.app.core.security.VaultKeyManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class LockViewModel : ViewModel() {

    /**
     * Each update replaces the whole state with a copy of the current value, so fields not named
     * in copy keep their earlier values.
     */
    private val _uiState = MutableStateFlow(LockUiState())
    val uiState: StateFlow<LockUiState> = _uiState.asStateFlow()

    /**
     * Checks whether hardware biometric authentication is enrolled.
     */
    fun checkBiometric(context: Context) {
        _uiState.value = _uiState.value.copy(
            biometricAvailable = BiometricAuthHelper.isBiometricEnrolled(context)
        )
    }

    /**
     * Unlocks the vault by checking if the input is a decoy PIN, and then verifying the
     * password to obtain the vault key.
     */
    fun unlock(password: String, context: Context) {
        // Empty or whitespace-only input is rejected before any coroutine starts, so no panic PIN
        // check or key derivation runs for it.
        if (password.isBlank()) {
            _uiState.value = _uiState.value.copy(
                error = context.getString(R.string.lock_wrong_password)
            )
            return
        }

        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true, error = null)

            // 1. Check if it's the Decoy / Panic PIN
            if (DecoyVaultManager.verifyPanicPin(context, password)) {
                // Sets isUnlocked just as a real unlock does, so this state does not tell the
                // decoy apart from the real vault.
                DecoyVaultManager.setDecoyActive(true)
                _uiState.value = _uiState.value.copy(isLoading = false, error = null, isUnlocked = true)
                return@launch
            }

            // Re-enable real vault view
            DecoyVaultManager.setDecoyActive(false)

            // A CharArray can be overwritten in the finally block, while the original String stays
            // unchanged.
            val chars = password.toCharArray()
            try {
                // 2. Key derivation runs on Dispatchers.Default
                val mek = withContext(Dispatchers.Default) {
                    VaultKeyManager.unlockWithPassword(context, chars)
                }

                // A null key means the password did not verify, which is reported with the
                // wrong-password message.
                if (mek != null) {
                    _uiState.value = _uiState.value.copy(isLoading = false, error = null, isUnlocked = true)
                } else {
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        error = context.getString(R.string.lock_wrong_password)
                    )
                }
            } catch (e: Throwable) {
                // Any Throwable is caught so that isLoading is cleared. The wrong-password text is
                // used when the exception has no localized message.
                Log.e("LockViewModel", "Failed to unlock vault", e)
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    error = e.localizedMessage ?: context.getString(R.string.lock_wrong_password)
                )
            } finally {
                // Runs after a key, a null result or an exception alike.
                CryptoMemory.wipe(chars)
            }
        }
    }

    /**
     * Initiates biometric authentication. On success, unlocks the vault via DravetroApp.
     */
    fun unlockWithBiometric(activity: FragmentActivity) {
        // This path never sets isLoading.
        _uiState.value = _uiState.value.copy(error = null)

        try {
            BiometricAuthHelper.authenticateAndUnlock(
                activity = activity,
                onSuccess = { mek ->
                    try {
                        // If opening the vault throws, isUnlocked is left unchanged and the
                        // exception message is shown instead.
                        DravetroApp.unlockVault(activity, mek)
                        _uiState.value = _uiState.value.copy(isUnlocked = true, error = null)
                    } catch (e: Throwable) {
                        Log.e("LockViewModel", "Error opening database after biometric unlock", e)
                        _uiState.value = _uiState.value.copy(
                            error = e.localizedMessage ?: "Erreur de coffre"
                        )
                    }
                },
                onError = { errMessage ->
                    _uiState.value = _uiState.value.copy(error = errMessage)
                }
            )
        } catch (e: Throwable) {
            // Catches failures raised while starting authentication, which are separate from
            // errors reported later through onError.
            Log.e("LockViewModel", "Biometric auth initiation failed", e)
            _uiState.value = _uiState.value.copy(
                error = e.localizedMessage ?: "Erreur biométrique"
            )
        }
    }

    /**
     * Clears error messages.
     */
    fun clearError() {
        _uiState.value = _uiState.value.copy(error = null)
    }
}

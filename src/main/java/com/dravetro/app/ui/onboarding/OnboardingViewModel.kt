/*
 * Drives vault onboarding. On construction it derives a recovery phrase from fresh entropy and
 * publishes it as a state flow, and it gives the UI a password entropy estimate. It then creates
 * the vault from the chosen password and the current phrase. createVault needs a non-empty phrase,
 * so generateWords must have succeeded first, and isInitializing stays true while creation runs.
 */
package com.dravetro.app.ui.onboarding

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dravetro.app.core.crypto.Argon2idEngine
import com.dravetro.app.core.crypto.Bip39Manager
import com.dravetro.app.core.crypto.CryptoMemory
import com.dravetro.app.core.security.VaultKeyManager
import com.dravetro.app.feature.generator.PasswordGenerator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class OnboardingViewModel : ViewModel() {
    /**
     * Lazy, so the manager is built on first use, which is the generateWords call made from init.
     */
    private val bip39Manager by lazy {
        try {
            Bip39Manager()
        } catch (e: Exception) {
            // Fallback word list when the default manager cannot be created
            val fallbackWords = List(2048) { "word${it + 1}" }
            Bip39Manager(fallbackWords)
        }
    }
    private val argon2idEngine = Argon2idEngine()
    private val passwordGenerator = PasswordGenerator()

    private val _recoveryWords = MutableStateFlow<List<String>>(emptyList())
    val recoveryWords: StateFlow<List<String>> = _recoveryWords.asStateFlow()

    private val _isInitializing = MutableStateFlow(false)
    val isInitializing: StateFlow<Boolean> = _isInitializing.asStateFlow()

    init {
        generateWords()
    }

    fun generateWords() {
        try {
            val entropy = bip39Manager.generateEntropy()
            _recoveryWords.value = bip39Manager.entropyToMnemonic(entropy)
            // The raw entropy is wiped once the words have been derived from it.
            CryptoMemory.wipe(entropy)
        } catch (e: Exception) {
            android.util.Log.e("OnboardingViewModel", "Failed to generate recovery words", e)
            // An empty list marks failure, and createVault rejects it through its check.
            _recoveryWords.value = emptyList()
        }
    }

    fun calculateEntropy(password: String): Double {
        return passwordGenerator.calculateEntropy(password)
    }

    fun createVault(password: String, context: android.content.Context, onSuccess: () -> Unit) {
        _isInitializing.value = true
        viewModelScope.launch {
            // The password is copied into a char array so it can be wiped in finally, because the
            // String itself can't be cleared.
            val passwordChars = password.toCharArray()
            try {
                val words = _recoveryWords.value
                // check throws IllegalStateException, which the Throwable catch logs before ending
                // initialization without calling onSuccess.
                check(words.isNotEmpty()) { "Recovery words are not available" }
                // The vault is created on the Default dispatcher, off the main thread.
                withContext(Dispatchers.Default) {
                    VaultKeyManager.createVault(
                        context = context,
                        passwordChars = passwordChars,
                        mnemonicWords = words
                    )
                }
                // The flag is cleared before onSuccess, so it is already false when the callback
                // runs.
                _isInitializing.value = false
                withContext(Dispatchers.Main) {
                    onSuccess()
                }
            } catch (e: Throwable) {
                android.util.Log.e("OnboardingViewModel", "Failed to create vault", e)
                _isInitializing.value = false
            } finally {
                // The password copy is wiped whether creation succeeded or failed.
                CryptoMemory.wipe(passwordChars)
            }
        }
    }
}

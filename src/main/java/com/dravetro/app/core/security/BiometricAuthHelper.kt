/*
 * Stores the vault master key wrapped by a biometric-gated Keystore key and recovers it after a
 * biometric prompt. enrollBiometric creates the key and an encrypt cipher, shows the prompt and,
 * on success, wraps the master key and saves it as Base64 in private shared preferences.
 * authenticateAndUnlock reads that value, builds a decrypt cipher from the stored IV and unwraps
 * the key after the prompt. Outcomes are reported only through the callbacks. disableBiometric
 * removes both the saved value and the Keystore key.
 */
package com.dravetro.app.core.security

import android.content.Context
import android.util.Base64
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.dravetro.app.R
import com.dravetro.app.core.crypto.AndroidKeystoreSessionManager
import com.dravetro.app.core.crypto.KeystoreSessionManager

object BiometricAuthHelper {
    
    /**
     * Enrollment, unlock, the enrollment check and disable all use this file name and key;
     * renaming either would leave a saved wrapped key unreachable.
     */
    private const val PREFS_NAME = "dravetro_biometric_prefs"
    private const val KEY_WRAPPED_MEK = "wrapped_mek"

    val keystoreManager: KeystoreSessionManager = AndroidKeystoreSessionManager()

    /**
     * Vérifie si l'appareil supporte la biométrie ET qu'au moins une empreinte est enregistrée.
     */
    fun isBiometricHardwareAvailable(context: Context): Boolean {
        val biometricManager = BiometricManager.from(context)
        // Only BIOMETRIC_STRONG counts, which matches what both prompts allow; any other status,
        // such as no enrolled biometric, returns false.
        return biometricManager.canAuthenticate(
            BiometricManager.Authenticators.BIOMETRIC_STRONG
        ) == BiometricManager.BIOMETRIC_SUCCESS
    }

    /**
     * Vérifie si la biométrie est déjà configurée pour ce coffre-fort.
     */
    fun isBiometricEnrolled(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Both the saved wrapped key and the Keystore key are required; either one alone counts as
        // not enrolled.
        return prefs.contains(KEY_WRAPPED_MEK) && keystoreManager.isBiometricKeyAvailable()
    }

    /**
     * Déclenche le prompt biométrique pour envelopper (chiffrer) la MEK et la sauvegarder.
     */
    fun enrollBiometric(
        activity: FragmentActivity,
        mek: ByteArray,
        onSuccess: () -> Unit,
        onError: (String) -> Unit
    ) {
        // Returns before any key is generated, so an unusable sensor leaves the Keystore
        // untouched.
        if (!isBiometricHardwareAvailable(activity)) {
            onError(activity.getString(R.string.error_generic))
            return
        }

        // Any exception while creating the key, the cipher or the prompt is reported through
        // onError, using its message or a fallback text.
        try {
            keystoreManager.generateBiometricKey(false)
            val encryptCipher = keystoreManager.createEncryptCipher()

            val executor = ContextCompat.getMainExecutor(activity)
            val promptInfo = BiometricPrompt.PromptInfo.Builder()
                .setTitle(activity.getString(R.string.settings_biometric))
                .setSubtitle(activity.getString(R.string.settings_biometric_summary))
                .setNegativeButtonText(activity.getString(R.string.action_cancel))
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                .build()

            val biometricPrompt = BiometricPrompt(activity, executor, object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    try {
                        val cryptoObject = result.cryptoObject
                        // Uses the cipher from the authenticated result when present, otherwise
                        // the pre-built one. Wrapping happens inside this callback, so it runs
                        // only after authentication.
                        val authenticatedCipher = cryptoObject?.cipher ?: encryptCipher
                        val wrappedMek = keystoreManager.wrapMasterKey(mek, authenticatedCipher)
                        
                        // NO_WRAP keeps the value on one line; unlock decodes it with the same
                        // flag.
                        val wrappedBase64 = Base64.encodeToString(wrappedMek, Base64.NO_WRAP)
                        activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                            .putString(KEY_WRAPPED_MEK, wrappedBase64)
                            .apply()
                            
                        onSuccess()
                    } catch (e: Exception) {
                        onError(e.message ?: "Erreur de chiffrement")
                    }
                }

                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    // A cancel by the user or through the negative button calls neither callback,
                    // so callers must not wait for one in that case.
                    if (errorCode != BiometricPrompt.ERROR_USER_CANCELED && errorCode != BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                        onError(errString.toString())
                    }
                }

                // A non-matching biometric leaves the prompt open for another try; only terminal
                // errors reach onError.
                override fun onAuthenticationFailed() {
                    // Allow retries inside prompt
                }
            })

            biometricPrompt.authenticate(promptInfo, BiometricPrompt.CryptoObject(encryptCipher))
        } catch (e: Exception) {
            onError(e.message ?: "Impossible d'initialiser le capteur")
        }
    }

    /**
     * Déclenche l'authentification biométrique pour déchiffrer (unwrap) la MEK enregistrée.
     */
    fun authenticateAndUnlock(
        activity: FragmentActivity,
        onSuccess: (ByteArray) -> Unit,
        onError: (String) -> Unit
    ) {
        val prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val wrappedBase64 = prefs.getString(KEY_WRAPPED_MEK, null)
        
        // With no saved value, no prompt is started and the wrong-password string is reported.
        if (wrappedBase64 == null) {
            onError(activity.getString(R.string.lock_wrong_password))
            return
        }

        try {
            val wrappedBytes = Base64.decode(wrappedBase64, Base64.NO_WRAP)
            
            // Le premier octet donne la longueur de l'IV, suivi des octets de l'IV
            val ivLength = wrappedBytes[0].toInt() and 0xFF
            // Example: a first byte of 0x0C gives ivLength 12, so bytes 1 through 12 are copied
            // into iv. The and 0xFF mask keeps lengths from 128 to 255 positive.
            val iv = ByteArray(ivLength)
            // If the decoded data is shorter than 1 + ivLength, arraycopy throws and the outer
            // catch reports the error through onError.
            System.arraycopy(wrappedBytes, 1, iv, 0, ivLength)
            
            val decryptCipher = keystoreManager.createDecryptCipher(iv)

            val executor = ContextCompat.getMainExecutor(activity)
            val promptInfo = BiometricPrompt.PromptInfo.Builder()
                .setTitle(activity.getString(R.string.lock_title))
                .setSubtitle(activity.getString(R.string.lock_unlock_biometric))
                .setNegativeButtonText(activity.getString(R.string.action_cancel))
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                .build()

            val biometricPrompt = BiometricPrompt(activity, executor, object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    try {
                        val cryptoObject = result.cryptoObject
                        val authenticatedCipher = cryptoObject?.cipher ?: decryptCipher
                        // Unwrapping receives the whole decoded array, including the length byte
                        // and the IV, not only the encrypted part.
                        val mekBytes = keystoreManager.unwrapMasterKey(wrappedBytes, authenticatedCipher)
                        onSuccess(mekBytes)
                    } catch (e: Exception) {
                        onError(e.message ?: "Échec de déverrouillage")
                    }
                }

                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    if (errorCode != BiometricPrompt.ERROR_USER_CANCELED && errorCode != BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                        onError(errString.toString())
                    }
                }

                override fun onAuthenticationFailed() {
                    // Let system retry
                }
            })

            // The prompt authorizes decryptCipher. The unwrapped key bytes are passed to onSuccess
            // and are not kept by this object.
            biometricPrompt.authenticate(promptInfo, BiometricPrompt.CryptoObject(decryptCipher))
        } catch (e: Exception) {
            onError(e.message ?: "Erreur biométrique")
        }
    }

    /**
     * Désactive la biométrie et supprime la clé stockée.
     */
    fun disableBiometric(context: Context) {
        // clear() removes every entry in this preferences file, not only the wrapped key, and only
        // afterwards is the Keystore key removed.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().apply()
        keystoreManager.removeBiometricKey()
    }
}

/*
 * Creates, unlocks and recovers a vault whose master encryption key (MEK) is derived from a
 * password with Argon2id, and persists its state in one private SharedPreferences file. That state
 * is a random salt, a SHA-256 verifier of the MEK, the recovery phrase encrypted under the MEK
 * with AES-GCM, and, when the phrase has 24 words, serialized key slots. Unlocking uses the key
 * slots when present, and otherwise re-derives the MEK from salt and password and upgrades to key
 * slots if the stored phrase decrypts to 24 words. Creation, unlock and recovery all check or
 * store the same verifier, and each successful path hands the MEK to DravetroApp.unlockVault.
 */
package com.dravetro.app.core.security

import android.content.Context
import android.util.Base64
import android.util.Log
import com.dravetro.app.DravetroApp
import com.dravetro.app.core.crypto.AesGcmEngine
import com.dravetro.app.core.crypto.Argon2idEngine
import com.dravetro.app.core.recovery.DefaultKeyHierarchyManager

/**
 * Manages the Master Vault Password.
 */
object VaultKeyManager {

    /**
     * Every key below is stored in this one file, opened with MODE_PRIVATE on each call.
     */
    private const val PREFS_NAME = "dravetro_vault_prefs"
    private const val KEY_VAULT_INITIALIZED = "vault_initialized"
    private const val KEY_SALT_B64 = "master_salt_b64"
    private const val KEY_MNEMONIC_CIPHERTEXT_B64 = "mnemonic_ct_b64"
    private const val KEY_MNEMONIC_IV_B64 = "mnemonic_iv_b64"
    /**
     * The verifier lets unlock confirm a candidate MEK without the MEK itself ever being written
     * to preferences.
     */
    private const val KEY_VERIFIER_B64 = "vault_verifier_b64"
    /**
     * Holds the bytes from KeySlots.toBinary in Base64; its presence decides which unlock path
     * runs.
     */
    private const val KEY_SLOTS_B64 = "vault_key_slots_b64"

    /**
     * These engines are created once for the singleton and shared by every call.
     */
    private val argon2 = Argon2idEngine()
    private val aesGcm = AesGcmEngine()
    private val keyHierarchy = DefaultKeyHierarchyManager()

    /**
     * Returns true if the Vault has already been created.
     */
    fun isVaultInitialized(context: Context): Boolean {
        // Both the flag and the salt must be present, so a set flag with a missing salt still
        // reports false.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_VAULT_INITIALIZED, false) && 
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).contains(KEY_SALT_B64)
    }

    /**
     * Creates a new Vault, generating a random salt, deriving the master key, computing verifier, and optionally storing the recovery mnemonic.
     * Returns the derived Master Encryption Key (MEK).
     */
    fun createVault(
        context: Context,
        passwordChars: CharArray,
        mnemonicWords: List<String> = emptyList()
    ): ByteArray {
        // 1. Generate random salt
        val salt = argon2.generateSalt(32)

        // 2. Derive Master Key (MEK) via Argon2id
        val mek = argon2.deriveKey(passwordChars, salt, true)

        // 3. Compute MEK Verifier
        val verifier = computeVerifier(mek)

        // Nothing is persisted until commit() at the end, so salt, verifier and phrase are written
        // together.
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val editor = prefs.edit()
            .putBoolean(KEY_VAULT_INITIALIZED, true)
            .putString(KEY_SALT_B64, Base64.encodeToString(salt, Base64.NO_WRAP))
            .putString(KEY_VERIFIER_B64, Base64.encodeToString(verifier, Base64.NO_WRAP))

        // 4. Encrypt and store the mnemonic recovery phrase if provided
        if (mnemonicWords.isNotEmpty()) {
            // Words are joined with single spaces, and getRecoveryMnemonic splits on spaces, so a
            // word that itself contains a space would come back as two words.
            val phraseString = mnemonicWords.joinToString(" ")
            // The ciphertext and IV are stored under separate keys, and both are needed to
            // decrypt.
            val encrypted = aesGcm.encrypt(phraseString.toByteArray(Charsets.UTF_8), mek)
            editor.putString(KEY_MNEMONIC_CIPHERTEXT_B64, Base64.encodeToString(encrypted.ciphertext, Base64.NO_WRAP))
            editor.putString(KEY_MNEMONIC_IV_B64, Base64.encodeToString(encrypted.iv, Base64.NO_WRAP))

            // 5. Initialize KeySlots (master password slots) and store them if mnemonic has 24 words
            if (mnemonicWords.size == 24) {
                // If slot creation throws, the vault is still created without slots, and a later
                // password unlock takes the derivation path, which retries the upgrade.
                try {
                    val keySlots = keyHierarchy.initializeKeySlots(passwordChars, mnemonicWords, mek, true)
                    editor.putString(KEY_SLOTS_B64, Base64.encodeToString(keySlots.toBinary(), Base64.NO_WRAP))
                } catch (e: Exception) {
                    Log.w("VaultKeyManager", "Could not initialize KeySlots: ${e.message}")
                }
            }
        }
        
        // commit() writes synchronously, so the stored state exists before the vault is marked
        // unlocked below.
        editor.commit()

        // 6. Set global encryption state in DravetroApp
        DravetroApp.unlockVault(context, mek)
        
        // This is the same array handed to unlockVault, so wiping it would also affect that call's
        // copy unless unlockVault copies it.
        return mek
    }

    /**
     * Retrieves and decrypts the stored 24-word recovery mnemonic.
     */
    fun getRecoveryMnemonic(context: Context, mek: ByteArray): List<String> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Returns an empty list when either part is missing, including for a vault created without
        // a phrase.
        val ciphertextB64 = prefs.getString(KEY_MNEMONIC_CIPHERTEXT_B64, null) ?: return emptyList()
        val ivB64 = prefs.getString(KEY_MNEMONIC_IV_B64, null) ?: return emptyList()
        
        return try {
            val ciphertext = Base64.decode(ciphertextB64, Base64.NO_WRAP)
            val iv = Base64.decode(ivB64, Base64.NO_WRAP)
            val phraseBytes = aesGcm.decrypt(ciphertext, iv, mek)
            // Blank pieces are dropped, for example "a  b" splits into ["a", "", "b"] and becomes
            // ["a", "b"].
            String(phraseBytes, Charsets.UTF_8).split(" ").filter { it.isNotBlank() }
        } catch (_: Exception) {
            // Any decode or decryption exception, such as one from decrypting with a different
            // MEK, yields an empty list rather than an error.
            emptyList()
        }
    }

    /**
     * Verifies the master password against the stored salt and SHA-256 verifier.
     */
    fun unlockWithPassword(
        context: Context,
        passwordChars: CharArray
    ): ByteArray? {
        // Any Throwable below is logged and turned into null, so callers cannot tell a wrong
        // password from corrupted state.
        try {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // Salt and verifier are required even when the key-slot path will not use the salt.
            val saltB64 = prefs.getString(KEY_SALT_B64, null) ?: return null
            val verifierB64 = prefs.getString(KEY_VERIFIER_B64, null) ?: return null
            val keySlotsB64 = prefs.getString(KEY_SLOTS_B64, null)

            val storedVerifier = Base64.decode(verifierB64, Base64.NO_WRAP)

            // A null or blank slot entry selects derivation; anything else must parse as KeySlots.
            val mek: ByteArray = if (!keySlotsB64.isNullOrBlank()) {
                // KeySlot model is present. Use KeyHierarchyManager.
                val keySlotsBinary = Base64.decode(keySlotsB64, Base64.NO_WRAP)
                val keySlots = com.dravetro.app.core.recovery.KeySlots.fromBinary(keySlotsBinary)
                
                try {
                    // Any exception from the slot unlock is treated as a failed password and
                    // returns null.
                    keyHierarchy.unlockMekViaPassword(keySlots, passwordChars, true)
                } catch (e: Exception) {
                    return null
                }
            } else {
                // Vault is legacy. Verify directly via Argon2id key derivation.
                val salt = Base64.decode(saltB64, Base64.NO_WRAP)
                // Uses the same parameters as createVault, so the same password and salt reproduce
                // the same MEK.
                val derivedMek = argon2.deriveKey(passwordChars, salt, true)
                
                // Verify direct derivation key
                val derivedVerifier = computeVerifier(derivedMek)
                // MessageDigest.isEqual compares the two digests without exiting early on the
                // first differing byte.
                if (!java.security.MessageDigest.isEqual(storedVerifier, derivedVerifier)) {
                    // The rejected key is wiped before returning.
                    com.dravetro.app.core.crypto.CryptoMemory.wipe(derivedMek)
                    return null
                }

                // Automatically upgrade to KeySlots if words are in the store!
                val mnemonic = getRecoveryMnemonic(context, derivedMek)
                // The upgrade runs only when the phrase decrypts to exactly 24 words under the MEK
                // that was just verified.
                if (mnemonic.size == 24) {
                    try {
                        val newKeySlots = keyHierarchy.initializeKeySlots(
                            passwordChars,
                            mnemonic,
                            derivedMek,
                            true
                        )
                        // Save the KeySlots
                        val slotsBinary = newKeySlots.toBinary()
                        // apply() writes asynchronously, and a failed upgrade is only logged, so
                        // the unlock still succeeds.
                        prefs.edit()
                            .putString(KEY_SLOTS_B64, Base64.encodeToString(slotsBinary, Base64.NO_WRAP))
                            .apply()
                    } catch (e: Exception) {
                        Log.w("VaultKeyManager", "KeySlots auto-upgrade failed: ${e.message}")
                    }
                }
                // On this path the verifier check below repeats the one already passed, while on
                // the slot path it is the only check.
                derivedMek
            }

            // Verify unwrapped/derived MEK using SHA-256 verifier check
            val computedVerifier = computeVerifier(mek)
            // On success the MEK is returned and not wiped, so the caller takes ownership of it.
            if (java.security.MessageDigest.isEqual(storedVerifier, computedVerifier)) {
                DravetroApp.unlockVault(context, mek)
                return mek
            }
            // The unwrapped key does not match the stored verifier, so it is wiped and rejected.
            com.dravetro.app.core.crypto.CryptoMemory.wipe(mek)
            return null
        } catch (e: Throwable) {
            Log.e("VaultKeyManager", "Error during master password verification", e)
            return null
        }
    }

    /**
     * Resets the Master Password using the 24 recovery words, then re-encrypts the stored mnemonic.
     */
    fun resetPasswordWithRecovery(
        context: Context,
        mnemonicWords: List<String>,
        newPasswordChars: CharArray
    ): Result<ByteArray> {
        return try {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val keySlotsB64 = prefs.getString(KEY_SLOTS_B64, null)
            // Vaults without key slots cannot be recovered here and get a failure instead of an
            // exception.
            if (keySlotsB64 == null) {
                return Result.failure(IllegalStateException("Configuration de récupération non trouvée. Veuillez d'abord initialiser un coffre."))
            }
            
            val keySlotsBinary = Base64.decode(keySlotsB64, Base64.NO_WRAP)
            val keySlots = com.dravetro.app.core.recovery.KeySlots.fromBinary(keySlotsBinary)
            
            // Unlock MEK via recovery phrase
            val mek = keyHierarchy.unlockMekViaRecovery(keySlots, mnemonicWords)
            
            // Recompute new KeySlots with the new password
            val newKeySlots = keyHierarchy.resetMasterPasswordViaRecovery(
                keySlots,
                mnemonicWords,
                newPasswordChars,
                true
            )
            
            // Recompute verifier and store the new password salt
            val newVerifier = computeVerifier(mek)
            // The salt is replaced by the new slots' password salt, while the verifier is
            // recomputed from the unchanged MEK and so keeps its previous value.
            val editor = prefs.edit()
                .putString(KEY_SLOTS_B64, Base64.encodeToString(newKeySlots.toBinary(), Base64.NO_WRAP))
                .putString(KEY_SALT_B64, Base64.encodeToString(newKeySlots.passwordSalt, Base64.NO_WRAP))
                .putString(KEY_VERIFIER_B64, Base64.encodeToString(newVerifier, Base64.NO_WRAP))
                
            // Re-encrypt and store the 24-word mnemonic
            val phraseString = mnemonicWords.joinToString(" ")
            // Encryption produces a new IV and ciphertext, and both replace the stored pair.
            val encrypted = aesGcm.encrypt(phraseString.toByteArray(Charsets.UTF_8), mek)
            editor.putString(KEY_MNEMONIC_CIPHERTEXT_B64, Base64.encodeToString(encrypted.ciphertext, Base64.NO_WRAP))
            editor.putString(KEY_MNEMONIC_IV_B64, Base64.encodeToString(encrypted.iv, Base64.NO_WRAP))
            
            // The slots, salt, verifier and phrase are written synchronously together before the
            // vault is unlocked.
            editor.commit()
            
            // Set global encryption key
            DravetroApp.unlockVault(context, mek)
            
            // The recovered MEK is returned to the caller inside Result.success.
            Result.success(mek)
        } catch (e: Throwable) {
            Log.e("VaultKeyManager", "Recovery via 24 words failed", e)
            Result.failure(e)
        }
    }

    /**
     * The verifier is SHA-256 over the MEK followed by a fixed UTF-8 label, 32 bytes in all;
     * creation, unlock and recovery must all use this exact form.
     */
    private fun computeVerifier(mek: ByteArray): ByteArray {
        val digest = java.security.MessageDigest.getInstance("SHA-256")
        digest.update(mek)
        // Changing this label would make every stored verifier fail to match.
        digest.update("DRAVETRO_VAULT_VERIFIER_V1".toByteArray(Charsets.UTF_8))
        return digest.digest()
    }
}

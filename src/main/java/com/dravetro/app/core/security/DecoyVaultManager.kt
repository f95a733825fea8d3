/*
 * Holds the panic PIN and the decoy-vault switch. The PIN is never stored in plain form: only a
 * random salt and the SHA-256 of salt and PIN are kept in a private SharedPreferences file. A PIN
 * typed at the lock screen is hashed the same way and compared in constant time. Whether the decoy
 * (empty) vault is shown lives in memory only, so a new process always starts on the real vault.
 */
package com.dravetro.app.core.security

import android.content.Context
import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom

object DecoyVaultManager {
    private const val PREFS_NAME = "dravetro_decoy_prefs"
    private const val KEY_PIN_SALT_B64 = "panic_pin_salt_b64"
    private const val KEY_PIN_HASH_B64 = "panic_pin_hash_b64"

    @Volatile
    private var decoyActive = false

    /**
     * True while the decoy vault is shown instead of the real one.
     */
    fun isDecoyActive(): Boolean = decoyActive

    fun setDecoyActive(active: Boolean) {
        decoyActive = active
    }

    /**
     * True when a panic PIN has been set.
     */
    fun isEnabled(context: Context): Boolean {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).contains(KEY_PIN_HASH_B64)
    }

    /**
     * Stores the salted hash of a new panic PIN, replacing any earlier one.
     */
    fun setPanicPin(context: Context, pin: String) {
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(KEY_PIN_SALT_B64, Base64.encodeToString(salt, Base64.NO_WRAP))
            .putString(KEY_PIN_HASH_B64, Base64.encodeToString(hashPin(salt, pin), Base64.NO_WRAP))
            .commit()
    }

    /**
     * Removes the panic PIN and turns the decoy off.
     */
    fun clearPanicPin(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .remove(KEY_PIN_SALT_B64)
            .remove(KEY_PIN_HASH_B64)
            .commit()
        decoyActive = false
    }

    /**
     * True only when a panic PIN is set and the input hashes to it.
     */
    fun verifyPanicPin(context: Context, input: String): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val saltB64 = prefs.getString(KEY_PIN_SALT_B64, null) ?: return false
        val hashB64 = prefs.getString(KEY_PIN_HASH_B64, null) ?: return false
        val salt = Base64.decode(saltB64, Base64.NO_WRAP)
        val stored = Base64.decode(hashB64, Base64.NO_WRAP)
        return MessageDigest.isEqual(stored, hashPin(salt, input))
    }

    private fun hashPin(salt: ByteArray, pin: String): ByteArray {
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update(salt)
        digest.update(pin.toByteArray(Charsets.UTF_8))
        return digest.digest()
    }
}

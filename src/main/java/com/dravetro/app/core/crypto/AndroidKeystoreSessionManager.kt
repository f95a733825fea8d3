/*
 * Keeps an AES-256-GCM key in the Android Keystore that works only after strong biometric
 * authentication, and uses it to wrap and unwrap a master encryption key. generateBiometricKey
 * must succeed first. Each wrap then takes a cipher from createEncryptCipher, and each unwrap
 * takes one from createDecryptCipher given the stored IV. The user must authenticate each cipher
 * before doFinal runs.
 */
package com.dravetro.app.core.crypto

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties

import java.security.KeyStore

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Implementation of [KeystoreSessionManager] using the Android Keystore system.
 *
 * Payload format:
 * [1 byte IV length][IV bytes][GCM ciphertext + tag (MEK wrapped)]
 *
 * @property keyAlias The alias used to identify the keys in the Keystore.
 */
class AndroidKeystoreSessionManager(
    override val keyAlias: String = DEFAULT_KEY_ALIAS
) : KeystoreSessionManager {

    companion object {
        const val DEFAULT_KEY_ALIAS = "dravetro_biometric_session_key"
        private const val ANDROID_KEYSTORE_PROVIDER = "AndroidKeyStore"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val KEY_SIZE_BITS = 256
        private const val TAG_SIZE_BITS = 128
    }

    /**
     * Loaded on first use; load(null) is how the AndroidKeyStore provider is opened.
     */
    private val keyStore: KeyStore by lazy {
        KeyStore.getInstance(ANDROID_KEYSTORE_PROVIDER).apply { load(null) }
    }

    override fun isBiometricKeyAvailable(): Boolean {
        return try {
            keyStore.containsAlias(keyAlias)
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Returns false only when the regular-key attempt also fails; a StrongBox failure, or an API
     * level below 28, falls through to a regular key.
     */
    override fun generateBiometricKey(requireStrongBox: Boolean): Boolean {
        // Try a StrongBox-backed key first, falling back to a regular key
        if (requireStrongBox && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                generateKeyInternal(true)
                return true
            } catch (_: Exception) {
            }
        }
        return try {
            generateKeyInternal(false)
            true
        } catch (_: Exception) {
            false
        }
    }

    private fun generateKeyInternal(isStrongBox: Boolean) {
        val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE_PROVIDER)
        val builder = KeyGenParameterSpec.Builder(
            keyAlias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setKeySize(KEY_SIZE_BITS)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setUserAuthenticationRequired(true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Enrolling a new biometric permanently invalidates the key, so later cipher init
            // fails and a new key must be generated.
            builder.setInvalidatedByBiometricEnrollment(true)
            if (isStrongBox) {
                builder.setIsStrongBoxBacked(true)
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // A timeout of 0 requires a strong biometric for every cipher operation rather than
            // allowing a time window.
            builder.setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG)
        }

        keyGenerator.init(builder.build())
        keyGenerator.generateKey()
    }

    override fun createEncryptCipher(): Cipher {
        // getKey returns null when the alias is absent, and the cast then throws, so a key must
        // already have been generated.
        val secretKey = keyStore.getKey(keyAlias, null) as SecretKey
        return Cipher.getInstance(TRANSFORMATION).apply {
            // No IV is passed, so the Keystore picks a random one, which wrapMasterKey reads back
            // from cipher.iv.
            init(Cipher.ENCRYPT_MODE, secretKey)
        }
    }

    override fun createDecryptCipher(iv: ByteArray): Cipher {
        val secretKey = keyStore.getKey(keyAlias, null) as SecretKey
        return Cipher.getInstance(TRANSFORMATION).apply {
            init(Cipher.DECRYPT_MODE, secretKey, GCMParameterSpec(TAG_SIZE_BITS, iv))
        }
    }

    override fun wrapMasterKey(mek: ByteArray, cipher: Cipher): ByteArray {
        val iv = cipher.iv ?: throw IllegalStateException("Cipher IV is null")
        val ciphertext = cipher.doFinal(mek)
        
        val payload = ByteArray(1 + iv.size + ciphertext.size)
        // Example: a 12-byte IV and a 32-byte MEK give 1 + 12 + 48 = 61 bytes.
        payload[0] = iv.size.toByte()
        System.arraycopy(iv, 0, payload, 1, iv.size)
        System.arraycopy(ciphertext, 0, payload, 1 + iv.size, ciphertext.size)
        return payload
    }

    override fun unwrapMasterKey(wrappedMek: ByteArray, cipher: Cipher): ByteArray {
        require(wrappedMek.isNotEmpty()) { "Wrapped MEK cannot be empty" }
        // The length byte is read unsigned, so 0x0C gives 12; the check then demands at least a
        // 16-byte tag after the IV.
        val ivLen = wrappedMek[0].toInt() and 0x0FF
        require(wrappedMek.size >= 1 + ivLen + 16) { "Wrapped MEK payload is truncated or invalid" }
        
        // The stored IV is skipped rather than used, because the cipher must already have been
        // initialised with it through createDecryptCipher.
        val actualCiphertext = wrappedMek.copyOfRange(1 + ivLen, wrappedMek.size)
        return cipher.doFinal(actualCiphertext)
    }

    override fun removeBiometricKey() {
        try {
            if (keyStore.containsAlias(keyAlias)) {
                keyStore.deleteEntry(keyAlias)
            }
        } catch (_: Exception) {
            // Removal is best-effort.
        }
    }
}

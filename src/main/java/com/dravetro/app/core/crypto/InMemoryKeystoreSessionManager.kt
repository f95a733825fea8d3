/*
 * Implements KeystoreSessionManager with a software AES-256 key held in a field rather than in a
 * hardware keystore. generateBiometricKey must run before either cipher factory, or they throw
 * IllegalStateException, and removeBiometricKey returns the object to that state. wrapMasterKey
 * encrypts with a cipher from createEncryptCipher and prefixes the IV length and the IV.
 * unwrapMasterKey skips that header and decrypts with a cipher from createDecryptCipher built with
 * the stored IV.
 */
package com.dravetro.app.core.crypto

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class InMemoryKeystoreSessionManager(
    override val keyAlias: String = "in_memory_test_key"
) : KeystoreSessionManager {

    private var secretKey: SecretKey? = null

    override fun isBiometricKeyAvailable(): Boolean {
        return secretKey != null
    }

    /**
     * Each call replaces any existing key, so data wrapped under the old key can no longer be
     * unwrapped; it always returns true.
     */
    override fun generateBiometricKey(requireStrongBox: Boolean): Boolean {
        val keyGen = KeyGenerator.getInstance("AES")
        keyGen.init(256)
        secretKey = keyGen.generateKey()
        return true
    }

    override fun createEncryptCipher(): Cipher {
        val key = secretKey ?: throw IllegalStateException("Key not generated")
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed, so the provider chooses one; wrapMasterKey later reads it through
        // cipher.iv.
        cipher.init(Cipher.ENCRYPT_MODE, key)
        return cipher
    }

    override fun createDecryptCipher(iv: ByteArray): Cipher {
        val key = secretKey ?: throw IllegalStateException("Key not generated")
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The 128-bit tag length matches the 16-byte tag that GCM appends on encryption.
        val spec = GCMParameterSpec(128, iv)
        cipher.init(Cipher.DECRYPT_MODE, key, spec)
        return cipher
    }

    override fun wrapMasterKey(mek: ByteArray, cipher: Cipher): ByteArray {
        val generatedIv = cipher.iv ?: throw IllegalStateException("Cipher IV is null")
        val encryptedMek = cipher.doFinal(mek)
        val output = ByteArray(1 + generatedIv.size + encryptedMek.size)
        // The IV length is stored in one byte. A 32-byte MEK with a 12-byte IV gives 1 + 12 + 48 =
        // 61 bytes, because GCM adds a 16-byte tag.
        output[0] = generatedIv.size.toByte()
        System.arraycopy(generatedIv, 0, output, 1, generatedIv.size)
        System.arraycopy(encryptedMek, 0, output, 1 + generatedIv.size, encryptedMek.size)
        return output
    }

    override fun unwrapMasterKey(wrappedMek: ByteArray, cipher: Cipher): ByteArray {
        require(wrappedMek.isNotEmpty()) { "Wrapped MEK cannot be empty" }
        val ivLength = wrappedMek[0].toInt() and 0xFF
        // 16 is the tag size, so with a 12-byte IV at least 29 bytes are needed.
        require(wrappedMek.size >= 1 + ivLength + 16) { "Wrapped MEK payload is truncated or invalid" }
        // The IV bytes in the payload are skipped here; the cipher must already carry them from
        // createDecryptCipher.
        val encrypted = wrappedMek.copyOfRange(1 + ivLength, wrappedMek.size)
        return cipher.doFinal(encrypted)
    }

    override fun removeBiometricKey() {
        secretKey = null
    }
}

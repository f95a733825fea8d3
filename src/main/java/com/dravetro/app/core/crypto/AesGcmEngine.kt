/*
 * Encrypts and decrypts byte arrays with AES-256-GCM through the JCA Cipher. encrypt draws a fresh
 * 12-byte IV from the injected SecureRandom and hands off to encryptWithIv. That method returns
 * the GCM output, which is ciphertext with the 16-byte tag appended, together with the IV and a
 * copy of the tag. Decryption takes that combined output, or an EncryptedData whose ciphertext and
 * tag are first joined back together.
 */
package com.dravetro.app.core.crypto

import java.security.SecureRandom

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES-256-GCM encryption engine.
 *
 * Uses a 96-bit (12-byte) random IV per invocation
 * and a 128-bit authentication tag.
 */
class AesGcmEngine(
    private val secureRandom: SecureRandom = SecureRandom()
) : AesGcmCipher {

    /**
     * TAG_SIZE_BYTES (16) is also used by AesGcmResult to split the tag off, and the 32-byte key
     * size is what makes this AES-256.
     */
    companion object {
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val ALGORITHM = "AES"

        /** 96-bit IV is recommended for GCM. */
        const val IV_SIZE_BYTES = 12

        /** 128-bit authentication tag. */
        const val TAG_SIZE_BITS = 128
        const val TAG_SIZE_BYTES = TAG_SIZE_BITS / 8
        const val KEY_SIZE_BYTES = 32
    }

    /**
     * Encrypt plaintext with AES-256-GCM.
     *
     * @param plaintext The data to encrypt
     * @param key 256-bit key.
     * @return AesGcmResult containing ciphertext (with appended tag), IV and tag
     * @throws IllegalArgumentException if key size is wrong
     * @throws java.security.GeneralSecurityException if encryption fails
     */
    override fun encrypt(
        plaintext: ByteArray,
        key: ByteArray,
        associatedData: ByteArray?
    ): AesGcmResult {
        validateKey(key)

        // A new random IV per call keeps each key and IV pair unique, which GCM depends on;
        // repeating an IV under one key exposes plaintext relations and allows tag forgery.
        val iv = ByteArray(IV_SIZE_BYTES)
        secureRandom.nextBytes(iv)

        return encryptWithIv(plaintext, key, iv, associatedData)
    }

    /**
     * Encrypt with a caller-supplied IV.
     */
    fun encryptWithIv(
        plaintext: ByteArray,
        key: ByteArray,
        iv: ByteArray,
        associatedData: ByteArray? = null
    ): AesGcmResult {
        // Callers must never pass the same IV twice with one key; encrypt meets this by drawing a
        // fresh IV each time.
        validateKey(key)
        validateIv(iv)

        // A new Cipher is obtained per call because Cipher instances hold state and are not
        // thread-safe.
        val cipher = Cipher.getInstance(TRANSFORMATION)
        val keySpec = SecretKeySpec(key, ALGORITHM)
        val gcmParameterSpec = GCMParameterSpec(TAG_SIZE_BITS, iv)

        cipher.init(Cipher.ENCRYPT_MODE, keySpec, gcmParameterSpec)
        // Null and empty associated data are treated alike, so decryption must make the same
        // choice or the tag check fails.
        if (associatedData != null && associatedData.isNotEmpty()) {
            cipher.updateAAD(associatedData)
        }

        // Example: 10 bytes of plaintext yield 26 bytes here, 10 of ciphertext followed by the
        // 16-byte tag, so the tag is bytes 10 until 26.
        val ciphertextWithTag = cipher.doFinal(plaintext)

        // The tag is the trailing part of the GCM output; the ciphertext keeps it appended
        val tag = ciphertextWithTag.copyOfRange(
            ciphertextWithTag.size - TAG_SIZE_BYTES,
            ciphertextWithTag.size
        )

        return AesGcmResult(ciphertextWithTag, iv, tag)
    }

    /**
     * Decrypt ciphertext with AES-256-GCM.
     *
     * @param ciphertext The encrypted data
     * @param iv The initialization vector used during encryption
     * @param key The decryption key (must match encryption key)
     * @return Decrypted plaintext
     * @throws java.security.GeneralSecurityException if decryption or authentication fails
     */
    override fun decrypt(
        ciphertext: ByteArray,
        iv: ByteArray,
        key: ByteArray,
        associatedData: ByteArray?
    ): ByteArray {
        validateKey(key)
        validateIv(iv)

        // Sixteen bytes is the smallest valid input: a bare tag, which decrypts to an empty array.
        require(ciphertext.size >= TAG_SIZE_BYTES) {
            "Ciphertext too short for AES-GCM (minimum $TAG_SIZE_BYTES bytes for authentication tag)"
        }

        val cipher = Cipher.getInstance(TRANSFORMATION)
        val keySpec = SecretKeySpec(key, ALGORITHM)
        val gcmParameterSpec = GCMParameterSpec(TAG_SIZE_BITS, iv)

        cipher.init(Cipher.DECRYPT_MODE, keySpec, gcmParameterSpec)
        if (associatedData != null && associatedData.isNotEmpty()) {
            cipher.updateAAD(associatedData)
        }

        // doFinal checks the tag before returning anything; a wrong key, IV or associated data, or
        // any altered byte, raises AEADBadTagException, a GeneralSecurityException.
        return cipher.doFinal(ciphertext)
    }

    fun decrypt(
        encryptedData: EncryptedData,
        key: ByteArray,
        associatedData: ByteArray? = null
    ): ByteArray {
        // Reconstruct ciphertext || tag as expected by GCM
        val combined = ByteArray(encryptedData.ciphertext.size + encryptedData.tag.size)
        System.arraycopy(encryptedData.ciphertext, 0, combined, 0, encryptedData.ciphertext.size)
        System.arraycopy(
            encryptedData.tag,
            0,
            combined,
            encryptedData.ciphertext.size,
            encryptedData.tag.size
        )
        // Example: a 10-byte ciphertext and a 16-byte tag become a 26-byte array; the key, IV and
        // length checks run in the decrypt this delegates to.
        return decrypt(combined, encryptedData.iv, key, associatedData)
    }

    private fun validateKey(key: ByteArray) {
        require(key.size == KEY_SIZE_BYTES) {
            "Key must be exactly $KEY_SIZE_BYTES bytes (256 bits), was ${key.size} bytes"
        }
    }

    private fun validateIv(iv: ByteArray) {
        require(iv.size == IV_SIZE_BYTES) {
            "IV must be exactly $IV_SIZE_BYTES bytes (96 bits), was ${iv.size} bytes"
        }
    }
}

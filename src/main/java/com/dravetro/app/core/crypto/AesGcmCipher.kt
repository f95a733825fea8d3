/*
 * Declares AES-GCM encryption that returns ciphertext with its IV, and decryption that needs that
 * IV, the key and the same associated data.
 */
package com.dravetro.app.core.crypto

interface AesGcmCipher {
    fun encrypt(
        plaintext: ByteArray,
        key: ByteArray,
        associatedData: ByteArray? = null
    ): AesGcmResult

    fun decrypt(
        ciphertext: ByteArray,
        iv: ByteArray,
        key: ByteArray,
        associatedData: ByteArray? = null
    ): ByteArray
}

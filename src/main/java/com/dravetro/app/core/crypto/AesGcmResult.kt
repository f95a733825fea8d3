/*
 * Holds one AES-GCM encryption output and converts it to EncryptedData, where ciphertext and tag
 * are separate; it assumes ciphertext ends with the 16-byte tag, as encryptWithIv produces.
 */
package com.dravetro.app.core.crypto

/**
 * Result of AES-GCM encryption.
 *
 * Contains the ciphertext, initialization vector, and optional authentication tag.
 * The tag is typically appended to the ciphertext for AEAD modes.
 *
 * @property ciphertext The encrypted data (may include auth tag for AEAD)
 * @property iv The initialization vector used for encryption
 * @property tag The authentication tag (optional, for separate storage)
 */
@Suppress("ArrayInDataClass")
data class AesGcmResult(
    val ciphertext: ByteArray,
    val iv: ByteArray,
    val tag: ByteArray? = null
) {
    /**
     * Get ciphertext without the authentication tag (if tag is appended).
     */
    val ciphertextOnly: ByteArray
        get() {
            if (ciphertext.size < AesGcmEngine.TAG_SIZE_BYTES) {
                throw IllegalArgumentException("Ciphertext too short to contain authentication tag")
            }
            // Example: a 26-byte ciphertext gives its first 10 bytes.
            return ciphertext.copyOfRange(0, ciphertext.size - AesGcmEngine.TAG_SIZE_BYTES)
        }

    /**
     * Convert to EncryptedData format.
     */
    fun toEncryptedData(): EncryptedData {
        // A stored tag is preferred; otherwise the last 16 bytes of ciphertext are taken as the
        // tag, and in both cases the ciphertext is cut by 16 bytes.
        val authTag = tag ?: ciphertext.copyOfRange(
            ciphertext.size - AesGcmEngine.TAG_SIZE_BYTES,
            ciphertext.size
        )
        return EncryptedData(
            iv = iv,
            ciphertext = ciphertextOnly,
            tag = authTag
        )
    }

    /**
     * Serialize via [EncryptedData.toCombinedPayload].
     */
    fun toCombinedPayload(): ByteArray = toEncryptedData().toCombinedPayload()

    /**
     * Arrays are compared by content, since the generated data class equality would compare them
     * by reference.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || this::class != other::class) return false
        other as AesGcmResult
        // Tags match when both are null or both hold equal bytes; one null and one not is unequal.
        return ciphertext.contentEquals(other.ciphertext) &&
               iv.contentEquals(other.iv) &&
               (tag?.contentEquals(other.tag ?: return false) ?: (other.tag == null))
    }

    override fun hashCode(): Int {
        var result = ciphertext.contentHashCode()
        result = 31 * result + iv.contentHashCode()
        result = 31 * result + (tag?.contentHashCode() ?: 0)
        return result
    }
}

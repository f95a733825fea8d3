/*
 * Holds an AES-GCM encrypted blob as three separate arrays and converts it to a flat
 * IV||Tag||Ciphertext payload, back from one, or to an AesGcmResult. The init block fixes the IV
 * at 12 bytes and the tag at 16, so fromCombinedPayload can slice at the fixed offsets 12 and 28.
 * A round trip through toCombinedPayload and fromCombinedPayload gives an equal object. equals and
 * hashCode are overridden to compare array contents.
 */
package com.dravetro.app.core.crypto

/**
 * A memory-safe data payload representing an AES-256-GCM encrypted blob.
 */
data class EncryptedData(
    val iv: ByteArray,
    val ciphertext: ByteArray,
    val tag: ByteArray
) {
    init {
        require(iv.size == 12) { "IV must be exactly 12 bytes" }
        // The tag is typically 16 bytes for AES-GCM with a 128-bit tag length.
        require(tag.size == 16) { "Tag must be exactly 16 bytes" }
    }

    /**
     * Combines the IV, Tag, and Ciphertext into a single, contiguous byte array.
     * Outputs them in the order: IV || Tag || CipherText.
     *
     * The resulting array is a new copy; it is up to the caller to wipe it if necessary.
     */
    fun toCombinedPayload(): ByteArray {
        // With a 12-byte IV, a 16-byte tag and a 5-byte ciphertext, the array is 33 bytes: the IV
        // at 0..11, the tag at 12..27 and the ciphertext from 28.
        val combined = ByteArray(iv.size + tag.size + ciphertext.size)
        // 1. Copy IV
        System.arraycopy(iv, 0, combined, 0, iv.size)

        // 2. Copy Tag
        System.arraycopy(tag, 0, combined, iv.size, tag.size)

        // 3. Copy Ciphertext
        System.arraycopy(ciphertext, 0, combined, iv.size + tag.size, ciphertext.size)

        return combined
    }

    /**
     * Converts this structure to an AesGcmResult whose ciphertext is Ciphertext || Tag.
     */
    fun toAesGcmResult(): AesGcmResult {
        // The ciphertext followed by the tag is the layout a Java GCM Cipher produces from doFinal
        // and expects when decrypting.
        val concatenatedCt = ByteArray(ciphertext.size + tag.size)
        System.arraycopy(ciphertext, 0, concatenatedCt, 0, ciphertext.size)
        System.arraycopy(tag, 0, concatenatedCt, ciphertext.size, tag.size)
        return AesGcmResult(concatenatedCt, iv, tag)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as EncryptedData

        // A data class compares array properties by reference by default, so contentEquals is
        // needed for two copies of the same bytes to be equal.
        if (!iv.contentEquals(other.iv)) return false
        if (!ciphertext.contentEquals(other.ciphertext)) return false
        if (!tag.contentEquals(other.tag)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = iv.contentHashCode()
        result = 31 * result + ciphertext.contentHashCode()
        result = 31 * result + tag.contentHashCode()
        return result
    }

    companion object {
        /**
         * Decomposes a combined IV||Tag||CT payload back into an EncryptedData object.
         */
        fun fromCombinedPayload(payload: ByteArray): EncryptedData {
            // 28 is the 12-byte IV plus the 16-byte tag; a payload of exactly 28 bytes gives an
            // empty ciphertext, which init accepts.
            require(payload.size >= 28) { "Payload too short for AES-GCM (minimum 28 bytes)" }

            val iv = payload.copyOfRange(0, 12)
            val tag = payload.copyOfRange(12, 28)
            val ciphertext = payload.copyOfRange(28, payload.size)

            return EncryptedData(iv, ciphertext, tag)
        }
    }
}

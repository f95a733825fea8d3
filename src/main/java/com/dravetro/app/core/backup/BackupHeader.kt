/*
 * Carries the version, salt, IV, tag and payload length read from a backup header.
 * BackupEngine.parseHeader builds it after validating each field, and the import path uses its IV,
 * tag and length to cut out and decrypt the payload.
 */
package com.dravetro.app.core.backup

/**
 * Parsed representation of the .dravetro file header.
 *
 * Binary layout (all integers are big-endian):
 * ```
 * [4 bytes]  MAGIC:   0x4D494654 ("MIFT")
 * [2 bytes]  VERSION: Unsigned 16-bit integer (currently 1)
 * [32 bytes] SALT:    Argon2id 256-bit salt
 * [12 bytes] IV:      AES-GCM initialization vector
 * [16 bytes] TAG:     AES-GCM authentication tag
 * [4 bytes]  LENGTH:  Non-negative signed 32-bit integer — encrypted payload length
 * [N bytes]  PAYLOAD: Ciphertext (exactly LENGTH bytes)
 * ```
 */
data class BackupHeader(
    val version: Int,
    val salt: ByteArray,
    val iv: ByteArray,
    val tag: ByteArray,
    val payloadLength: Int
) {
    // Arrays are compared by content
    override fun equals(other: Any?): Boolean {
        // Same instance is trivially equal; this skips the array comparisons.
        if (this === other) return true
        // Exact class match, so null and objects of other classes are never equal.
        if (javaClass != other?.javaClass) return false
        other as BackupHeader
        if (version != other.version) return false
        if (!salt.contentEquals(other.salt)) return false
        if (!iv.contentEquals(other.iv)) return false
        if (!tag.contentEquals(other.tag)) return false
        return payloadLength == other.payloadLength
    }

    override fun hashCode(): Int {
        // Uses contentHashCode to stay consistent with the content-based equals, so two headers
        // with equal bytes hash alike.
        var result = version
        result = 31 * result + salt.contentHashCode()
        result = 31 * result + iv.contentHashCode()
        result = 31 * result + tag.contentHashCode()
        result = 31 * result + payloadLength
        return result
    }
}

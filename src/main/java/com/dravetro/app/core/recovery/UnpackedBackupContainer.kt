/*
 * Holds a parsed backup header together with the raw header bytes, the ciphertext and the tag, and
 * passes the header's KDF and cipher parameters through as properties. Equality, hashing and
 * toString are overridden because the data class defaults would treat the three arrays by
 * reference.
 */
package com.dravetro.app.core.recovery

/**
 * Helper to represent unpacked backup container values for recovery.
 */
data class UnpackedBackupContainer(
    val header: BackupHeader,
    val headerBytes: ByteArray,
    val ciphertext: ByteArray,
    val tag: ByteArray
) {
    /**
     * Each getter reads header on every access, so these values always match the header the
     * container was built with; nothing is cached here.
     */
    val salt: ByteArray get() = header.salt
    val iv: ByteArray get() = header.iv
    val iterations: Int get() = header.iterations
    val memoryKiB: Int get() = header.memoryKiB
    val parallelism: Int get() = header.parallelism
    val ciphertextLength: Int get() = header.ciphertextLength
    val version: Short get() = header.version
    val kdfId: Int get() = header.kdfId

    // Arrays are compared by content, not by reference.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as UnpackedBackupContainer
        if (header != other.header) return false
        if (!headerBytes.contentEquals(other.headerBytes)) return false
        if (!ciphertext.contentEquals(other.ciphertext)) return false
        if (!tag.contentEquals(other.tag)) return false
        return true
    }

    /**
     * Combines the header hash with the content hashes of the three arrays, so two containers that
     * equals() treats as equal always get the same hash.
     */
    override fun hashCode(): Int {
        var result = header.hashCode()
        result = 31 * result + headerBytes.contentHashCode()
        result = 31 * result + ciphertext.contentHashCode()
        result = 31 * result + tag.contentHashCode()
        return result
    }

    override fun toString(): String =
        "UnpackedBackupContainer(header=$header, headerBytes=${headerBytes.contentToString()}, " +
            "ciphertext=${ciphertext.contentToString()}, tag=${tag.contentToString()})"
}

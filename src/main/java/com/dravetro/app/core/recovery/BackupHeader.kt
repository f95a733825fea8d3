package com.dravetro.app.core.recovery

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Backup container header.
 * Contains the cryptographic parameters required for decryption.
 * Format (70 bytes, big-endian):
 * | Size         | Field            | Type   | Description                                             | Validation                             |
 * |--------------|------------------|--------|---------------------------------------------------------|----------------------------------------|
 * | 4 bytes      | magic_bytes      | Bytes  | Container magic bytes                                   | Must match MAGIC_BYTES                 |
 * | 2 bytes      | version          | UInt16 | Container version (BE)                                  | Must be 1                              |
 * | 4 bytes      | kdf_id           | UInt32 | 1=Argon2id                                              | Must be 1                              |
 * | 4 bytes      | iterations       | UInt32 | Argon2 iterations (BE)                                  | Must be > 0                            |
 * | 4 bytes      | memory_kib       | UInt32 | Argon2 memory usage in KiB (BE)                         | Must be > 0                            |
 * | 4 bytes      | parallelism      | UInt32 | Argon2 parallelism/lanes (BE)                           | Must be > 0                            |
 * | 32 bytes     | salt             | Bytes  | KDF salt                                                | Must be exactly 32 bytes               |
 * | 12 bytes     | iv               | Bytes  | AES-GCM 96-bit Initialization Vector (nonce)            | Must be exactly 12 bytes               |
 * | 4 bytes      | ciphertext_length| UInt32 | Original length of plaintext JSON vault (bytes, BE)     | Must be >= 0                           |
 */
data class BackupHeader(
    val version: Short = 1,
    val kdfId: Int = 1,
    val iterations: Int,
    val memoryKiB: Int,
    val parallelism: Int,
    val salt: ByteArray, // 32 bytes
    val iv: ByteArray, // 12 bytes
    val ciphertextLength: Int // Length of plaintext JSON
) {
    init {
        require(salt.size == 32) {
            "Salt must be 32 bytes (was ${salt.size})"
        }
        require(iv.size == 12) {
            "IV must be 12 bytes (was ${iv.size})"
        }
        require(ciphertextLength >= 0) { "Ciphertext length cannot be negative" }
        require(iterations > 0) { "Iterations must be positive" }
        require(memoryKiB > 0) { "MemoryKiB must be positive" }
        require(parallelism > 0) { "Parallelism must be positive" }
    }

    /**
     * Serializes the header to a 70-byte array in standard big-endian byte order.
     */
    fun toByteArray(): ByteArray {
        val buffer = ByteBuffer.allocate(DravetroBackupContainerConstants.HEADER_SIZE_BYTES)
            .order(ByteOrder.BIG_ENDIAN)

        buffer.put(DravetroBackupContainerConstants.MAGIC_BYTES)
        buffer.putShort(version)
        buffer.putInt(kdfId)
        buffer.putInt(iterations)
        buffer.putInt(memoryKiB)
        buffer.putInt(parallelism)
        buffer.put(salt)
        buffer.put(iv)
        buffer.putInt(ciphertextLength)

        return buffer.array()
    }

    companion object {
        /**
         * Deserializes a 70-byte array into a BackupHeader object.
         *
         * @throws IllegalArgumentException if bytes size mismatch, magic bytes differ, or field values are invalid.
         */
        fun fromByteArray(headerBytes: ByteArray): BackupHeader {
            require(headerBytes.size == DravetroBackupContainerConstants.HEADER_SIZE_BYTES) {
                "Header must be exactly 70 bytes (was ${headerBytes.size})"
            }

            val buffer = ByteBuffer.wrap(headerBytes).order(ByteOrder.BIG_ENDIAN)

            val magic = ByteArray(4)
            buffer.get(magic)
            if (!magic.contentEquals(DravetroBackupContainerConstants.MAGIC_BYTES)) {
                throw IllegalArgumentException("Invalid magic bytes in container header")
            }

            val ver = buffer.short
            if (ver != DravetroBackupContainerConstants.VERSION_1) {
                throw IllegalArgumentException("Unsupported container version: $ver")
            }

            val kdfId = buffer.int
            if (kdfId != DravetroBackupContainerConstants.KDF_ARGON2ID) {
                throw IllegalArgumentException("Unsupported KDF ID: $kdfId")
            }

            val iters = buffer.int
            val memKiB = buffer.int
            val para = buffer.int

            val salt = ByteArray(DravetroBackupContainerConstants.SALT_SIZE_BYTES)
            buffer.get(salt)

            val ivBytes = ByteArray(DravetroBackupContainerConstants.IV_SIZE_BYTES)
            buffer.get(ivBytes)

            val cipherLen = buffer.int

            return BackupHeader(
                version = ver,
                kdfId = kdfId,
                iterations = iters,
                memoryKiB = memKiB,
                parallelism = para,
                salt = salt,
                iv = ivBytes,
                ciphertextLength = cipherLen
            )
        }
    }

    // Since ByteArray requires custom equality/hashCode for data class
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as BackupHeader

        if (version != other.version) return false
        if (kdfId != other.kdfId) return false
        if (iterations != other.iterations) return false
        if (memoryKiB != other.memoryKiB) return false
        if (parallelism != other.parallelism) return false
        if (!salt.contentEquals(other.salt)) return false
        if (!iv.contentEquals(other.iv)) return false
        if (ciphertextLength != other.ciphertextLength) return false

        return true
    }

    override fun hashCode(): Int {
        var result = version.hashCode()
        result = 31 * result + kdfId
        result = 31 * result + iterations
        result = 31 * result + memoryKiB
        result = 31 * result + parallelism
        result = 31 * result + salt.contentHashCode()
        result = 31 * result + iv.contentHashCode()
        result = 31 * result + ciphertextLength
        return result
    }
}

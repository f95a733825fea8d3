/*
 * Packs a vault JSON string into an encrypted binary container and unpacks it again, using either
 * a password-derived key or a supplied 32-byte key. Export draws a random salt and IV and derives
 * a key with Argon2id, using cost values chosen by the profile. It then serializes a BackupHeader
 * that records those values, encrypts the UTF-8 payload with AES-GCM using the header bytes as
 * associated data, and passes the pieces to DravetroBackupContainer.pack. Import unpacks the
 * container, obtains the key, rejoins ciphertext and tag, and decrypts with the container's header
 * bytes as associated data. Derived keys and plaintext byte arrays are wiped in finally blocks.
 */
package com.dravetro.app.core.recovery

import com.dravetro.app.core.crypto.AesGcmCipher
import com.dravetro.app.core.crypto.AesGcmEngine
import com.dravetro.app.core.crypto.Argon2idEngine
import com.dravetro.app.core.crypto.Argon2idKdf
import com.dravetro.app.core.crypto.CryptoMemory
import java.security.SecureRandom

/**
 * Manager that handles the complete packing / unpacking of backup containers.
 *
 * Sensitive intermediate byte arrays (derived keys, plaintext) are wiped via CryptoMemory.wipe.
 */
class BackupContainerManager(
    private val argon2idKdf: Argon2idKdf = Argon2idEngine(),
    private val aesGcmCipher: AesGcmCipher = AesGcmEngine(),
    private val secureRandom: SecureRandom = SecureRandom(),
    val isTestProfile: Boolean = false
) : BackupManager {

    override fun exportBackup(
        mek: ByteArray,
        vaultJson: String,
        password: CharArray
    ): ByteArray {
        // Both checks run before any random bytes are drawn or the costly key derivation starts,
        // so empty input fails fast with IllegalArgumentException.
        require(password.isNotEmpty()) { "Backup password must not be empty" }
        require(vaultJson.isNotBlank()) { "Vault JSON payload must not be blank" }

        // A fresh salt per export means the same password yields a different key for each backup.
        val salt = ByteArray(DravetroBackupContainerConstants.SALT_SIZE_BYTES)
        secureRandom.nextBytes(salt)

        // The IV is drawn before encryption so that it can be written into the header that becomes
        // the associated data.
        val iv = ByteArray(DravetroBackupContainerConstants.IV_SIZE_BYTES)
        secureRandom.nextBytes(iv)

        // Parameters (production settings, or lightweight test settings)
        val iterations = if (isTestProfile) DravetroBackupContainerConstants.TEST_ITERATIONS else DravetroBackupContainerConstants.PROD_ITERATIONS
        // Each cost value depends on isTestProfile, and all three are written into the header so
        // that import can read them back.
        val memoryKiB = if (isTestProfile) DravetroBackupContainerConstants.TEST_MEMORY_KIB else DravetroBackupContainerConstants.PROD_MEMORY_KIB // 64MB
        val parallelism = if (isTestProfile) DravetroBackupContainerConstants.TEST_PARALLELISM else DravetroBackupContainerConstants.PROD_PARALLELISM

        // 1. Derive AES-GCM key from password
        // When using Argon2idEngine, use its full deriveKey; otherwise fall back to interface's deriveKey
        val containerKey = if (argon2idKdf is Argon2idEngine) {
            // Passing explicit values keeps the derived key in step with the header fields, and 32
            // bytes gives an AES-256 key.
            argon2idKdf.deriveKey(
                password = password,
                salt = salt,
                iterations = iterations,
                memoryKiB = memoryKiB,
                parallelism = parallelism,
                keyLengthBytes = 32
            )
        } else {
            // Other implementations receive only the profile flag, so the cost they apply is
            // decided inside them.
            argon2idKdf.deriveKey(password, salt, isTestProfile)
        }

        // The outer try wipes the key even when header construction, encryption or packing throws.
        try {
            // 2. Header serialization (for binding it as AAD so it cannot be tampered with)
            val plaintextBytes = vaultJson.toByteArray(Charsets.UTF_8)
            try {
                // ciphertextLength holds the plaintext byte count without the tag; a 100-byte
                // UTF-8 payload records 100.
                val header = BackupHeader(
                    iterations = iterations,
                    memoryKiB = memoryKiB,
                    parallelism = parallelism,
                    salt = salt,
                    iv = iv,
                    ciphertextLength = plaintextBytes.size
                )
                // These exact bytes are the associated data, so a header read back with any
                // different byte fails authentication on import.
                val headerBytes = header.toByteArray()

                // 3. AES-GCM Encryption with header bytes as AAD
                val result = if (aesGcmCipher is AesGcmEngine) {
                    // Only AesGcmEngine takes a caller-supplied IV; the container is packed with
                    // result.iv, which is the IV the cipher reports having used.
                    aesGcmCipher.encryptWithIv(
                        plaintext = plaintextBytes,
                        key = containerKey,
                        iv = iv,
                        associatedData = headerBytes
                    )
                } else {
                    aesGcmCipher.encrypt(
                        plaintext = plaintextBytes,
                        key = containerKey,
                        associatedData = headerBytes
                    )
                }

                val ciphertextOnly = result.ciphertextOnly
                // If the cipher exposes no tag, the last 16 bytes are taken; for a 116-byte
                // result.ciphertext that copies bytes 100 through 115.
                val tagBytes = result.tag ?: run {
                    // Fallback if tag is not exposed by custom cipher: last 16 bytes of the ciphertext
                    val fallbackTag = ByteArray(16)
                    System.arraycopy(
                        result.ciphertext,
                        result.ciphertext.size - 16,
                        fallbackTag,
                        0,
                        16
                    )
                    fallbackTag
                }

                // 4. Final binary container packing
                return DravetroBackupContainer.pack(
                    salt = salt,
                    iv = result.iv,
                    ciphertext = ciphertextOnly,
                    tag = tagBytes,
                    iterations = iterations,
                    memoryKiB = memoryKiB,
                    parallelism = parallelism
                )
            } finally {
                // Wipes the encoded plaintext copy whether packing succeeds or throws.
                CryptoMemory.wipe(plaintextBytes)
            }
        } finally {
            CryptoMemory.wipe(containerKey)
        }
    }

    override fun importBackup(
        backupContainerBytes: ByteArray,
        password: CharArray
    ): String {
        require(password.isNotEmpty()) { "Password must not be empty" }

        // 1. Unpack container
        val container = DravetroBackupContainer.unpack(backupContainerBytes)

        // 2. Derive key using header configuration
        val containerKey = if (argon2idKdf is Argon2idEngine) {
            // Cost values come from the stored header rather than the local profile, so a backup
            // made under either profile can be read.
            argon2idKdf.deriveKey(
                password = password,
                salt = container.header.salt,
                iterations = container.header.iterations,
                memoryKiB = container.header.memoryKiB,
                parallelism = container.header.parallelism,
                keyLengthBytes = 32
            )
        } else {
            // This path uses the importer's own profile flag and does not use the header's cost
            // fields.
            argon2idKdf.deriveKey(
                password = password,
                salt = container.header.salt,
                isTestProfile = isTestProfile
            )
        }

        // The key is wiped whether decryption succeeds or throws.
        try {
            // Combine ciphertext and tag back for AES-GCM decryption
            val inputCiphertext = ByteArray(container.ciphertext.size + container.tag.size)
            // Decryption expects the ciphertext followed by the tag; 100 ciphertext bytes and a
            // 16-byte tag give a 116-byte input.
            System.arraycopy(container.ciphertext, 0, inputCiphertext, 0, container.ciphertext.size)
            System.arraycopy(container.tag, 0, inputCiphertext, container.ciphertext.size, container.tag.size)

            // Decrypt with binary header as AAD
            val plaintextBytes = aesGcmCipher.decrypt(
                ciphertext = inputCiphertext,
                iv = container.header.iv,
                key = containerKey,
                associatedData = container.headerBytes
            )

            try {
                return String(plaintextBytes, Charsets.UTF_8)
            } finally {
                // Only the byte copy can be wiped; the returned String stays in memory.
                CryptoMemory.wipe(plaintextBytes)
            }
        } finally {
            CryptoMemory.wipe(containerKey)
        }
    }

    override fun importBackupWithRecoveryKey(
        backupContainerBytes: ByteArray,
        recoveryKey: ByteArray
    ): String {
        // The key is used directly as the AES key with no derivation, so any length other than 32
        // bytes is rejected up front.
        require(recoveryKey.size == 32) {
            "Recovery Key must be 32 bytes (256 bits)"
        }

        // 1. Unpack container
        val container = DravetroBackupContainer.unpack(backupContainerBytes)

        // 2. Decrypt with Recovery Key
        val inputCiphertext = ByteArray(container.ciphertext.size + container.tag.size)
        System.arraycopy(container.ciphertext, 0, inputCiphertext, 0, container.ciphertext.size)
        System.arraycopy(container.tag, 0, inputCiphertext, container.ciphertext.size, container.tag.size)

        // The header's salt and cost fields are unused on this path, but the header bytes are
        // still bound as associated data.
        val plaintextBytes = aesGcmCipher.decrypt(
            ciphertext = inputCiphertext,
            iv = container.header.iv,
            key = recoveryKey,
            associatedData = container.headerBytes
        )

        try {
            return String(plaintextBytes, Charsets.UTF_8)
        } finally {
            // Only the plaintext is wiped; the recovery key array belongs to the caller and is
            // left untouched.
            CryptoMemory.wipe(plaintextBytes)
        }
    }
}

/*
 * Writes and reads encrypted backup files made of a fixed 70-byte header followed by the
 * ciphertext. On export, the password overloads generate a salt, derive a key with Argon2id and
 * delegate to exportVaultWithKeyAndLicense, which serializes to JSON, encrypts and lays out header
 * and payload. On import, importVaultWithLicense parses the header to get the salt and derives the
 * key, then importVaultWithKeyAndLicense parses the header again, slices the payload, decrypts it
 * and deserializes it. The credential-only overloads pass a null license or drop it via .items.
 * isTestProfile is forwarded to every deriveKey call.
 */
package com.dravetro.app.core.backup

import com.dravetro.app.core.crypto.AesGcmEngine
import com.dravetro.app.core.crypto.Argon2idEngine
import com.dravetro.app.core.crypto.CryptoMemory
import com.dravetro.app.core.crypto.EncryptedData
import java.nio.ByteBuffer
import kotlin.text.Charsets

/**
 * Handles the full .dravetro backup export/import lifecycle.
 *
 * File layout (70-byte header + ciphertext payload):
 * ```
 * [4 bytes]  MAGIC:   0x4D494654 ("MIFT")
 * [2 bytes]  VERSION: Unsigned 16-bit int → currently 1
 * [32 bytes] SALT:    Argon2id 256-bit random salt
 * [12 bytes] IV:      AES-GCM 96-bit nonce
 * [16 bytes] TAG:     AES-GCM 128-bit authentication tag
 * [4 bytes]  LENGTH:  Non-negative signed 32-bit int → encrypted payload length in bytes
 * [N bytes]  PAYLOAD: Ciphertext of the vault JSON
 * ```
 */
class BackupEngine(
    private val argon2: Argon2idEngine = Argon2idEngine(),
    private val cipher: AesGcmEngine = AesGcmEngine(),
    /** Enable Argon2id test profile for faster key derivation in tests. */
    var isTestProfile: Boolean = false
) {
    /**
     * HEADER_SIZE works out to 4+2+32+12+16+4 = 70, so the payload always begins at offset 70.
     */
    companion object {
        /** Magic bytes identifying a .dravetro file: "MIFT" in ASCII = 0x4D494654 */
        const val MAGIC_NUMBER = 0x4D494654

        /** Current file format version. */
        const val CURRENT_VERSION = 1

        /** Salt size in bytes (256-bit). */
        const val SALT_SIZE = 32

        /** AES-GCM IV size in bytes (96-bit). */
        const val IV_SIZE = 12

        /** AES-GCM authentication tag size in bytes (128-bit). */
        const val TAG_SIZE = 16

        /**
         * Fixed header size:
         * Magic (4) + Version (2) + Salt (32) + IV (12) + Tag (16) + Length (4) = 70 bytes
         */
        const val HEADER_SIZE = 4 + 2 + SALT_SIZE + IV_SIZE + TAG_SIZE + 4
    }

    /**
     * Exports a list of credentials to a .dravetro encrypted file.
     *
     * Steps:
     * 1. Generate random 256-bit salt
     * 2. Derive encryption key via Argon2id(password, salt)
     * 3. Serialize credentials to JSON
     * 4. Encrypt JSON with AES-GCM
     * 5. Assemble binary file: header + ciphertext payload
     *
     * @param credentials List of credentials to backup
     * @param masterPassword Password used to derive the encryption key
     * @return Complete .dravetro file as a byte array
     */
    fun exportVault(
        credentials: List<VaultBackupItem>,
        masterPassword: CharArray
    ): ByteArray {
        // A null license makes this the credentials-only form of the licensed export.
        return exportVaultWithLicense(credentials, null, masterPassword)
    }

    /**
     * Exports a list of credentials and an optional license to a .dravetro encrypted file.
     */
    fun exportVaultWithLicense(
        credentials: List<VaultBackupItem>,
        license: LicenseBackupInfo?,
        masterPassword: CharArray
    ): ByteArray {
        // Step 1: Generate random salt
        val salt = argon2.generateSalt(SALT_SIZE)

        // Step 2: Derive encryption key
        val derivedKey = argon2.deriveKey(masterPassword, salt, isTestProfile)

        // The finally block wipes the derived key whether encoding succeeds or throws; the
        // caller's password array is left untouched.
        try {
            // The salt is passed explicitly so the header records the same salt that produced the
            // key; relying on the default parameter would write a fresh, unrelated salt.
            return exportVaultWithKeyAndLicense(credentials, license, derivedKey, salt)
        } finally {
            CryptoMemory.wipe(derivedKey)
        }
    }

    /**
     * Imports and decrypts a .dravetro file.
     *
     * Steps:
     * 1. Parse and validate the binary header (magic bytes, version)
     * 2. Extract salt → derive decryption key via Argon2id
     * 3. Extract IV, tag, and ciphertext payload
     * 4. Decrypt payload with AES-GCM
     * 5. Deserialize JSON → List<VaultBackupItem>
     *
     * @param fileBytes The complete .dravetro file as a byte array
     * @param masterPassword Password used during export to derive the key
     * @return List of decrypted credential backup items
     */
    fun importVault(
        fileBytes: ByteArray,
        masterPassword: CharArray
    ): List<VaultBackupItem> {
        // Any license info in the file is decoded but discarded here.
        return importVaultWithLicense(fileBytes, masterPassword).items
    }

    /**
     * Imports and decrypts a .dravetro file, returning both credentials and optional license info.
     */
    fun importVaultWithLicense(
        fileBytes: ByteArray,
        masterPassword: CharArray
    ): VaultBackupBundle {
        // Step 1: Parse header (also validates magic + version)
        val header = parseHeader(fileBytes)

        // Step 2: Derive the same key using the salt from the header
        val derivedKey = argon2.deriveKey(masterPassword, header.salt, isTestProfile)

        // Same wipe-in-finally pattern as export, covering decryption and parse failures too.
        try {
            // The whole file is passed on, so the header is parsed a second time inside.
            return importVaultWithKeyAndLicense(fileBytes, derivedKey)
        } finally {
            CryptoMemory.wipe(derivedKey)
        }
    }

    /**
     * Exports credentials using a pre-derived encryption key and salt.
     *
     * Public overload that avoids re-deriving the key via Argon2id when
     * the caller already holds one.
     *
     * @param credentials List of credentials to backup
     * @param key 32-byte AES-256-GCM key
     * @param salt Optional salt for the header
     * @return Complete .dravetro file as a byte array
     * @throws IllegalArgumentException if key is not exactly 32 bytes or salt is not exactly 32 bytes
     */
    fun exportVaultWithKey(
        credentials: List<VaultBackupItem>,
        key: ByteArray,
        salt: ByteArray = argon2.generateSalt(SALT_SIZE)
    ): ByteArray {
        // Without the license, only the credentials go into the JSON.
        return exportVaultWithKeyAndLicense(credentials, null, key, salt)
    }

    /**
     * Exports credentials and an optional license using a pre-derived encryption key.
     */
    fun exportVaultWithKeyAndLicense(
        credentials: List<VaultBackupItem>,
        license: LicenseBackupInfo?,
        key: ByteArray,
        salt: ByteArray = argon2.generateSalt(SALT_SIZE)
    ): ByteArray {
        // The key length is checked before any serialization, so a bad key fails without doing
        // work.
        require(key.size == 32) { "Encryption key must be exactly 32 bytes, was ${key.size} bytes" }
        // The salt slot in the header is fixed at 32 bytes; any other length would shift the IV,
        // tag and length fields that follow.
        require(salt.size == SALT_SIZE) { "Salt must be exactly $SALT_SIZE bytes, was ${salt.size} bytes" }

        // Step 3: Serialize to JSON
        val jsonPayload = VaultJsonSerializer.serializeWithLicense(credentials, license)
        // The plaintext byte array is wiped in the finally block right after encryption, even if
        // encrypt throws; the jsonPayload String itself cannot be wiped.
        val plaintext = jsonPayload.toByteArray(Charsets.UTF_8)

        // Step 4: Encrypt with AES-GCM
        val encrypted = try {
            cipher.encrypt(plaintext, key)
        } finally {
            CryptoMemory.wipe(plaintext) // Clear plaintext immediately
        }

        // Step 5: Assemble binary file
        // The encrypted.iv and encrypted.tag from cipher.encrypt() are written directly.
        val tag = encrypted.tag
            ?: throw IllegalStateException("Cipher result missing authentication tag")

        // The ciphertext here excludes the tag, which has its own header slot; the length field
        // counts only these bytes.
        val payloadBytes = encrypted.ciphertextOnly
        // For example, a 1000-byte ciphertext gives a 1070-byte file.
        val totalSize = HEADER_SIZE + payloadBytes.size

        // ByteBuffer defaults to big-endian, which matches the header layout; the buffer is sized
        // exactly, so every byte gets written.
        val fileBuffer = ByteBuffer.allocate(totalSize)

        // Write header
        fileBuffer.putInt(MAGIC_NUMBER)
        // Version 1 is written as the two bytes 0x00 0x01.
        fileBuffer.putShort(CURRENT_VERSION.toShort())
        fileBuffer.put(salt)
        fileBuffer.put(encrypted.iv)
        fileBuffer.put(tag)
        fileBuffer.putInt(payloadBytes.size)

        // Write ciphertext payload
        fileBuffer.put(payloadBytes)

        // Returns the backing array directly; since allocate was sized to totalSize, it has no
        // unused tail.
        return fileBuffer.array()
    }

    /**
     * Imports credentials using a pre-derived decryption key.
     *
     * Public overload that avoids re-deriving the key via Argon2id when
     * the caller already holds one.
     *
     * @param fileBytes The complete .dravetro file
     * @param key 32-byte AES-256-GCM key
     * @return List of decrypted credential backup items
     * @throws IllegalArgumentException if key is not exactly 32 bytes
     */
    fun importVaultWithKey(
        fileBytes: ByteArray,
        key: ByteArray
    ): List<VaultBackupItem> {
        // The license part of the bundle is dropped.
        return importVaultWithKeyAndLicense(fileBytes, key).items
    }

    /**
     * Imports a .dravetro file using a pre-derived decryption key, returning credentials and license.
     */
    fun importVaultWithKeyAndLicense(
        fileBytes: ByteArray,
        key: ByteArray
    ): VaultBackupBundle {
        // Checked before parsing, so a wrong-sized key is rejected even for a malformed file.
        require(key.size == 32) { "Decryption key must be exactly 32 bytes, was ${key.size} bytes" }

        // Step 1: Parse header
        val header = parseHeader(fileBytes)

        // Step 2: Extract ciphertext payload
        val payloadStart = HEADER_SIZE
        // This cannot run past the array: parseHeader already required fileBytes.size == 70 +
        // payloadLength, so payloadEnd equals the file size (for example, length 1000 gives range
        // 70 until 1070).
        val payloadEnd = payloadStart + header.payloadLength
        val ciphertext = fileBytes.copyOfRange(payloadStart, payloadEnd)

        // Step 3: Decrypt with AES-GCM
        val encryptedData = EncryptedData(
            iv = header.iv,
            ciphertext = ciphertext,
            tag = header.tag
        )

        // Any cipher failure, including tag mismatch from a wrong key or altered bytes, is
        // rethrown as BackupDecryptionException with the original as its cause.
        val plaintext = try {
            cipher.decrypt(encryptedData, key)
        } catch (e: Exception) {
            throw BackupDecryptionException(
                "Failed to decrypt vault backup: invalid key or corrupted data", e
            )
        }

        // Step 4: Deserialize JSON
        val jsonString = String(plaintext, Charsets.UTF_8)
        // Wiped only after the String copy exists; the String stays in memory.
        CryptoMemory.wipe(plaintext) // Clear plaintext immediately

        // JSON errors map to InvalidBackupFormatException, separate from decryption errors, so
        // callers can tell a wrong password from bad content.
        return try {
            VaultJsonSerializer.deserializeWithLicense(jsonString)
        } catch (e: Exception) {
            throw InvalidBackupFormatException(
                "Failed to parse decrypted backup JSON content", e
            )
        }
    }

    /**
     * Parses and validates the .dravetro file header.
     *
     * @param fileBytes The complete file as a byte array
     * @return Parsed [BackupHeader] with salt, IV, tag, and payload length
     * @throws InvalidBackupFormatException if the magic bytes or version are invalid
     */
    fun parseHeader(fileBytes: ByteArray): BackupHeader {
        // The size check comes first so that the fixed-size reads below can never hit a
        // BufferUnderflowException.
        if (fileBytes.size < HEADER_SIZE) {
            throw InvalidBackupFormatException(
                "File too small for a valid .dravetro backup " +
                "(size: ${fileBytes.size} bytes, required: at least $HEADER_SIZE bytes)"
            )
        }

        // The wrapped buffer is big-endian by default, matching how export wrote it.
        val buffer = ByteBuffer.wrap(fileBytes)

        // Read and validate magic bytes
        val magic = buffer.int
        if (magic != MAGIC_NUMBER) {
            throw InvalidBackupFormatException(
                "Invalid magic bytes: expected 0x${Integer.toHexString(MAGIC_NUMBER).uppercase()} " +
                "('MIFT'), found 0x${String.format("%08X", magic)}"
            )
        }

        // Read and validate version
        // Read as Short, mask to unsigned 16-bit → Int
        val version = buffer.short.toInt() and 0xFFFF
        // The mask turns a stored 0xFFFF into 65535 rather than -1, so only the exact value 1
        // passes and the message shows the unsigned number.
        if (version != CURRENT_VERSION) {
            throw InvalidBackupFormatException(
                "Unsupported backup version: $version (expected: $CURRENT_VERSION)"
            )
        }

        // Read salt
        val salt = ByteArray(SALT_SIZE)
        buffer.get(salt)

        // Read IV
        val iv = ByteArray(IV_SIZE)
        buffer.get(iv)

        // Read tag
        val tag = ByteArray(TAG_SIZE)
        buffer.get(tag)

        // Read payload length
        val payloadLength = buffer.int
        // The length is read as a signed int, so stored values above 2147483647 come out negative
        // and are rejected here.
        if (payloadLength < 0) {
            throw InvalidBackupFormatException(
                "Negative payload length in header: $payloadLength"
            )
        }

        // Validate file size matches declared payload length
        val expectedTotalSize = HEADER_SIZE + payloadLength
        // Both trailing and missing bytes are rejected; for example, a declared 100 in a 175-byte
        // file reports 105 payload bytes.
        if (fileBytes.size != expectedTotalSize) {
            throw InvalidBackupFormatException(
                "Backup payload size mismatch: header declares $payloadLength bytes, " +
                "but file contains ${fileBytes.size - HEADER_SIZE} payload bytes"
            )
        }

        // Reaching here means magic, version, length and total size are all valid; salt, IV and
        // tag are returned as fresh copies of the file bytes.
        return BackupHeader(
            version = version,
            salt = salt,
            iv = iv,
            tag = tag,
            payloadLength = payloadLength
        )
    }
}

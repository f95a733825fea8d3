/*
 * Writes and reads encrypted sync files laid out as a 41-byte header (magic, key-mode byte,
 * 32-byte salt) followed by AES-GCM output over gzip-compressed JSON of credential records. Export
 * filters records by a since-timestamp, then serialises, compresses and encrypts them, using the
 * header as associated data. Import parses the header, checks that the mode matches the entry
 * point called, rederives or takes the key, then decrypts into a DeltaSyncPackage. The key is
 * either the caller's 32-byte MEK or an Argon2id key derived from a password and a random salt,
 * and derived keys are wiped after use.
 */
package com.dravetro.app.core.sync

import com.dravetro.app.core.database.CredentialEntity
import java.security.SecureRandom
import kotlin.text.Charsets
import org.bouncycastle.crypto.generators.Argon2BytesGenerator
import org.bouncycastle.crypto.params.Argon2Parameters
import org.json.JSONObject

object DeltaSyncFileCodec {
    const val KEY_MODE_MEK: Byte = 0x01
    const val KEY_MODE_PASSWORD: Byte = 0x02

    private val MAGIC = "MIFSYNC1".toByteArray(Charsets.US_ASCII)
    /**
     * This totals 41 bytes, and the same header bytes are reused verbatim as the GCM associated
     * data.
     */
    private const val HEADER_LENGTH = 8 + 1 + 32 // magic + mode + salt32

    fun exportWithMek(
        allRecords: List<CredentialEntity>,
        mek: ByteArray,
        deviceId: String,
        sinceEpochMs: Long = 0L
    ): ByteArray {
        require(mek.size == 32) { "MEK must be 32 bytes." }
        return exportCore(
            allRecords = allRecords,
            key32 = mek,
            mode = KEY_MODE_MEK,
            salt32 = ByteArray(32),
            deviceId = deviceId,
            sinceEpochMs = sinceEpochMs
        )
    }

    fun exportWithPassword(
        allRecords: List<CredentialEntity>,
        password: String,
        deviceId: String,
        sinceEpochMs: Long = 0L,
        fastTestProfile: Boolean = false
    ): ByteArray {
        require(password.isNotEmpty()) { "Password must not be empty." }
        // A fresh random salt per export gives each file a different derived key even under the
        // same password; the salt is stored in the header so import can rederive the key.
        val salt = ByteArray(32)
        SecureRandom().nextBytes(salt)

        val key = deriveArgon2id(password, salt, fastTestProfile)
        try {
            return exportCore(
                allRecords = allRecords,
                key32 = key,
                mode = KEY_MODE_PASSWORD,
                salt32 = salt,
                deviceId = deviceId,
                sinceEpochMs = sinceEpochMs
            )
        } finally {
            // The derived key is zeroed even when exportCore throws; in MEK mode the caller's key
            // is passed through and is not wiped here.
            key.fill(0)
        }
    }

    fun importWithMek(fileBytes: ByteArray, mek: ByteArray): DeltaSyncPackage {
        require(mek.size == 32) { "MEK must be 32 bytes." }
        val parsed = parseHeader(fileBytes)
        // A mode mismatch raises IllegalStateException through check, while malformed input raises
        // IllegalArgumentException from parseHeader.
        check(parsed.first == KEY_MODE_MEK) {
            "This .dravetro-sync file requires a transfer password."
        }
        return decryptPayload(parsed.third, mek, parsed.first, parsed.second)
    }

    fun importWithPassword(
        fileBytes: ByteArray,
        password: String,
        fastTestProfile: Boolean = false
    ): DeltaSyncPackage {
        require(password.isNotEmpty()) { "Password must not be empty." }
        val parsed = parseHeader(fileBytes)
        check(parsed.first == KEY_MODE_PASSWORD) {
            "This .dravetro-sync file is encrypted with the vault MEK."
        }

        val key = deriveArgon2id(password, parsed.second, fastTestProfile)
        try {
            return decryptPayload(parsed.third, key, parsed.first, parsed.second)
        } finally {
            key.fill(0)
        }
    }

    /**
     * This lets a caller pick importWithMek or importWithPassword before asking for a password,
     * and it throws on the same malformed input as import.
     */
    fun peekKeyMode(fileBytes: ByteArray): Byte = parseHeader(fileBytes).first

    private fun exportCore(
        allRecords: List<CredentialEntity>,
        key32: ByteArray,
        mode: Byte,
        salt32: ByteArray,
        deviceId: String,
        sinceEpochMs: Long
    ): ByteArray {
        // A since value of zero or less exports every record. Otherwise a record is kept if it was
        // updated or deleted at or after the cutoff. Example: with since = 1000, updatedAt = 900
        // and deletedAt = 1200 is kept, while a null deletedAt becomes -1 and is dropped.
        val filtered = allRecords.filter { record ->
            if (sinceEpochMs <= 0L) return@filter true
            if (record.updatedAt >= sinceEpochMs) return@filter true
            (record.deletedAt ?: -1L) >= sinceEpochMs
        }

        val root = JSONObject().apply {
            put("schemaVersion", 1)
            put("deviceId", deviceId)
            put("exportedAtEpochMs", System.currentTimeMillis())
            put("sinceEpochMs", sinceEpochMs)
            put("records", QrStreamCodec.credentialsToJsonArray(filtered))
        }

        val gzipBytes = QrStreamCodec.gzipCompress(root.toString().toByteArray(Charsets.UTF_8))
        val aad = buildAad(mode, salt32)
        val encrypted = QrStreamCodec.aesGcmEncryptCombined(gzipBytes, key32, aad)
        // The output is the header followed by the ciphertext; because the header was the AAD,
        // altering the mode or salt makes decryption fail authentication.
        return aad + encrypted
    }

    private fun parseHeader(fileBytes: ByteArray): Triple<Byte, ByteArray, ByteArray> {
        // The file must hold at least 28 bytes after the 41-byte header, so 69 bytes in total.
        require(fileBytes.size >= HEADER_LENGTH + 28) { "Invalid .dravetro-sync file: too short." }
        val magic = fileBytes.copyOfRange(0, 8)
        require(magic.contentEquals(MAGIC)) { "Invalid .dravetro-sync file: bad magic header." }

        val mode = fileBytes[8]
        require(mode == KEY_MODE_MEK || mode == KEY_MODE_PASSWORD) {
            "Unsupported .dravetro-sync key mode: $mode"
        }

        // The salt occupies bytes 9 to 40, and everything from byte 41 onward is the encrypted
        // payload.
        val salt32 = fileBytes.copyOfRange(9, 41)
        val payload = fileBytes.copyOfRange(HEADER_LENGTH, fileBytes.size)
        return Triple(mode, salt32, payload)
    }

    private fun decryptPayload(
        payload: ByteArray,
        key32: ByteArray,
        mode: Byte,
        salt: ByteArray
    ): DeltaSyncPackage {
        // The AAD is rebuilt from the parsed header and must equal the bytes used at export for
        // GCM verification to succeed.
        val aad = buildAad(mode, salt)
        val plainGzip = QrStreamCodec.aesGcmDecryptCombined(payload, key32, aad)
        val plain = QrStreamCodec.gzipDecompress(plainGzip)
        val root = JSONObject(String(plain, Charsets.UTF_8))

        // Missing fields fall back to defaults rather than failing, and schemaVersion is read but
        // not checked against any supported value.
        return DeltaSyncPackage(
            schemaVersion = root.optInt("schemaVersion", 1),
            deviceId = root.optString("deviceId", ""),
            exportedAtEpochMs = root.optLong("exportedAtEpochMs", 0L),
            sinceEpochMs = root.optLong("sinceEpochMs", 0L),
            records = QrStreamCodec.jsonArrayToCredentials(root.optJSONArray("records"))
        )
    }

    private fun buildAad(mode: Byte, salt32: ByteArray): ByteArray {
        val aad = ByteArray(HEADER_LENGTH)
        MAGIC.copyInto(aad, 0)
        aad[8] = mode
        salt32.copyInto(aad, 9)
        return aad
    }

    private fun deriveArgon2id(password: String, salt: ByteArray, fastTestProfile: Boolean): ByteArray {
        // The normal profile uses 3 iterations, 64 MiB and 4 lanes, while the test profile uses 1,
        // 1 MiB and 1. Import must use the same profile as export, or the derived key differs and
        // decryption fails.
        val builder = Argon2Parameters.Builder(Argon2Parameters.ARGON2_id)
            .withVersion(Argon2Parameters.ARGON2_VERSION_13)
            .withSalt(salt)
            .withIterations(if (fastTestProfile) 1 else 3)
            .withMemoryAsKB(if (fastTestProfile) 1024 else 65536)
            .withParallelism(if (fastTestProfile) 1 else 4)

        val generator = Argon2BytesGenerator()
        generator.init(builder.build())

        val out = ByteArray(32)
        val passwordBytes = password.toByteArray(Charsets.UTF_8)
        try {
            // The 32-byte result is owned by the caller, who wipes it; only the UTF-8 copy of the
            // password is zeroed here, since the String itself cannot be cleared.
            generator.generateBytes(passwordBytes, out)
            return out
        } finally {
            passwordBytes.fill(0)
        }
    }
}

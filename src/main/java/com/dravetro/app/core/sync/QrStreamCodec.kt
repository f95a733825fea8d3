/*
 * Turns a list of credential records into a series of text frames for QR codes, and rebuilds the
 * records from scanned frames. Encoding writes the records and session details as JSON, gzips it,
 * encrypts it with AES-GCM under a 32-byte key, Base45-encodes the result and cuts it into
 * numbered frames, each with a CRC32 of its chunk. Decoding feeds frames into QrStreamAssembler,
 * which checks them and collects them in any order, then reverses the chain once every index has
 * arrived. In the PIN variant the key comes from PBKDF2 over the PIN and session id. The vault key
 * travels inside the encrypted payload so that reEncryptCredentials can move each record's
 * encrypted fields onto the receiver's key.
 */
package com.dravetro.app.core.sync

import com.dravetro.app.core.database.CredentialEntity

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.security.SecureRandom
import java.util.Base64
import java.util.Locale
import java.util.UUID
import java.util.zip.CRC32
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

import kotlin.math.max
import kotlin.math.min

import org.json.JSONArray
import org.json.JSONObject

object QrStreamCodec {
    /**
     * The first field of every frame, checked exactly by addFrame; its ASCII bytes are also used
     * as the GCM associated data.
     */
    const val FRAME_PREFIX = "MIFQR1"

    /**
     * Only looks for the prefix and separator, ignoring leading whitespace; it does not check the
     * other fields or the CRC.
     */
    fun isQrStreamFrame(raw: String): Boolean = raw.trimStart().startsWith("$FRAME_PREFIX|")

    /**
     * Uses key32 directly as the AES key, so the payload carries no sourceMek field.
     */
    fun encodeRecords(
        records: List<CredentialEntity>,
        key32: ByteArray,
        sessionId: String,
        deviceName: String,
        maxChunkChars: Int = 620
    ): List<String> = encodeRecordsInternal(records, key32, null, sessionId, deviceName, maxChunkChars)

    /**
     * Spaces are stripped first, so "12 34 56" and "123456" give the same key. The salt includes
     * the session id, so the same PIN gives a different key in each session. The output is 256
     * bits, which is the 32 bytes that encodeRecordsInternal requires.
     */
    fun derivePinKey(pin: String, sessionId: String): ByteArray {
        val clean = pin.replace(" ", "").trim()
        require(clean.isNotEmpty()) { "PIN must not be empty." }
        val salt = "MIFT-QR-$sessionId".toByteArray(Charsets.UTF_8)
        val spec = PBEKeySpec(clean.toCharArray(), salt, 100_000, 256)
        val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        return factory.generateSecret(spec).encoded
    }

    fun encodeRecordsWithPin(
        records: List<CredentialEntity>,
        vaultMek: ByteArray,
        pin: String,
        sessionId: String,
        deviceName: String,
        maxChunkChars: Int = 620
    ): List<String> {
        // The MEK is Base64-encoded into the payload's sourceMek field, where the receiver reads
        // it back as sourceMekBase64.
        require(vaultMek.size == 32) { "Vault MEK must be 32 bytes." }
        val transport = derivePinKey(pin, sessionId)
        try {
            val sourceMekB64 = Base64.getEncoder().encodeToString(vaultMek)
            return encodeRecordsInternal(
                records, transport, sourceMekB64, sessionId, deviceName, maxChunkChars
            )
        } finally {
            // Zeroes the derived transport key even when encoding throws; the caller's vaultMek
            // array is left as it is.
            transport.fill(0)
        }
    }

    private fun encodeRecordsInternal(
        records: List<CredentialEntity>,
        key32: ByteArray,
        sourceMekBase64: String?,
        sessionId: String,
        deviceName: String,
        maxChunkChars: Int
    ): List<String> {
        // The same checks run for both public encoders; a chunk limit below 64 is rejected before
        // any work is done.
        require(key32.size == 32) { "Key must be 32 bytes." }
        require(maxChunkChars >= 64) { "maxChunkChars must be >= 64." }
        val payload = JSONObject().apply {
            put("v", 1)
            put("sid", sessionId)
            put("dev", deviceName)
            // The export time is read from the clock here, so two encodings of the same records
            // differ even before the random IV is added.
            put("ts", System.currentTimeMillis())
            if (sourceMekBase64 != null) put("sourceMek", sourceMekBase64)
            put("records", credentialsToJsonArray(records))
        }.toString().toByteArray(Charsets.UTF_8)

        // Compression runs before encryption because ciphertext does not compress, and fewer bytes
        // mean fewer frames.
        val compressed = gzipCompress(payload)
        val encrypted = aesGcmEncryptCombined(compressed, key32, AAD)
        val base45 = Base45Codec.encode(encrypted)

        // Ceiling division, so the last frame may be shorter. For example, 1300 Base45 characters
        // with a limit of 620 gives (1300 + 619) / 620 = 3 frames, holding characters 0–619,
        // 620–1239 and 1240–1299. max keeps at least one frame.
        val totalFrames = max(1, (base45.length + maxChunkChars - 1) / maxChunkChars)
        val frames = ArrayList<String>(totalFrames)
        for (index in 0 until totalFrames) {
            val start = index * maxChunkChars
            val end = min(base45.length, start + maxChunkChars)
            val chunk = base45.substring(start, end)
            val crc = computeCrc32Hex(chunk)
            // Frame layout is prefix|session|1-based index|total|CRC|chunk. The chunk comes last,
            // so addFrame's split with a limit of 6 leaves it whole.
            frames += "$FRAME_PREFIX|$sessionId|${index + 1}|$totalFrames|$crc|$chunk"
        }
        return frames
    }

    /**
     * Frames may arrive in any order and may repeat; malformed ones are dropped without error. The
     * call throws with a received/total count when indices are still missing.
     */
    fun decodeFrames(
        frames: Iterable<String>,
        key32: ByteArray
    ): QrSyncPackage {
        val assembler = QrStreamAssembler()
        frames.forEach { assembler.addFrame(it) }
        if (!assembler.isComplete) {
            throw IllegalStateException("Incomplete QR stream: ${assembler.receivedCount}/${assembler.totalFrames}")
        }
        return assembler.decryptAndAssemble(key32)
    }

    /**
     * Holds the state of one scan. The first accepted frame fixes sessionId and totalFrames, and
     * later frames must match both. Create a new instance for each stream.
     */
    class QrStreamAssembler {
        private val chunks = HashMap<Int, String>()
        var sessionId: String? = null
            private set
        var totalFrames: Int = 0
            private set

        val receivedCount: Int get() = chunks.size
        val isComplete: Boolean get() = totalFrames > 0 && chunks.size == totalFrames

        /**
         * Returns false, leaving state unchanged, for blank text, a wrong field count or prefix,
         * non-numeric or out-of-range index or total, a CRC mismatch, or another session or total.
         * A repeated index replaces the stored chunk and still returns true.
         */
        fun addFrame(rawFrame: String): Boolean {
            if (rawFrame.isBlank()) return false
            // Only the start is trimmed: space is a Base45 character, so a chunk may end with one.
            val parts = rawFrame.trimStart().split('|', limit = 6)
            if (parts.size != 6 || parts[0] != FRAME_PREFIX) return false
            val frameSession = parts[1]
            val index = parts[2].toIntOrNull() ?: return false
            val total = parts[3].toIntOrNull() ?: return false
            if (total <= 0 || index < 1 || index > total) return false
            val crcExpected = parts[4]
            val chunk = parts[5]
            // The CRC is compared without regard to case, although computeCrc32Hex produces
            // uppercase.
            if (!computeCrc32Hex(chunk).equals(crcExpected, ignoreCase = true)) return false

            if (sessionId == null) {
                sessionId = frameSession
                totalFrames = total
            } else if (sessionId != frameSession || totalFrames != total) {
                return false
            }

            chunks[index] = chunk
            return true
        }

        /**
         * Throws if incomplete. A wrong key or altered data makes GCM decryption throw before any
         * JSON is parsed.
         */
        fun decryptAndAssemble(key32: ByteArray): QrSyncPackage {
            if (!isComplete) throw IllegalStateException("QR stream is incomplete.")
            val joined = buildString {
                // The !! holds because addFrame only stores indices 1..totalFrames and isComplete
                // requires exactly totalFrames entries, so every index is present.
                for (index in 1..totalFrames) append(chunks[index]!!)
            }
            val encrypted = Base45Codec.decode(joined)
            val compressed = aesGcmDecryptCombined(encrypted, key32, AAD)
            val jsonBytes = gzipDecompress(compressed)
            val json = JSONObject(String(jsonBytes, Charsets.UTF_8))
            // A missing or JSON-null sourceMek gives null, which marks a package made by
            // encodeRecords rather than the PIN variant.
            val sourceMek = if (json.has("sourceMek") && !json.isNull("sourceMek"))
                json.getString("sourceMek") else null
            return QrSyncPackage(
                version = json.optInt("v", 1),
                sessionId = json.optString("sid", ""),
                deviceName = json.optString("dev", ""),
                timestampMs = json.optLong("ts", 0L),
                records = jsonArrayToCredentials(json.optJSONArray("records")),
                sourceMekBase64 = sourceMek
            )
        }
    }

    /**
     * Hashes the chunk's ASCII bytes and pads to 8 uppercase hex digits. For example, a CRC value
     * of 0x1A2B becomes "00001A2B".
     */
    internal fun computeCrc32Hex(chunk: String): String {
        val crc = CRC32()
        crc.update(chunk.toByteArray(Charsets.US_ASCII))
        return String.format(Locale.US, "%08X", crc.value)
    }

    internal fun gzipCompress(data: ByteArray): ByteArray {
        val output = ByteArrayOutputStream()
        // Closing the stream via use writes the gzip trailer before toByteArray reads the buffer.
        GZIPOutputStream(output).use { it.write(data) }
        return output.toByteArray()
    }

    internal fun gzipDecompress(compressed: ByteArray): ByteArray {
        return GZIPInputStream(ByteArrayInputStream(compressed)).use { it.readBytes() }
    }

    /**
     * Output layout is IV (12 bytes), then the tag (16), then the ciphertext. The tag is moved out
     * of the JCE position at the end, and aesGcmDecryptCombined relies on this exact order.
     */
    internal fun aesGcmEncryptCombined(plaintext: ByteArray, key32: ByteArray, aad: ByteArray): ByteArray {
        val iv = ByteArray(12)
        // A fresh random IV is used on every call, so encrypting the same key twice never reuses
        // an IV.
        SecureRandom().nextBytes(iv)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.ENCRYPT_MODE,
            SecretKeySpec(key32, "AES"),
            GCMParameterSpec(128, iv)
        )
        cipher.updateAAD(aad)
        val combined = cipher.doFinal(plaintext)
        val tagLen = 16
        val cipherCore = combined.copyOfRange(0, combined.size - tagLen)
        val tag = combined.copyOfRange(combined.size - tagLen, combined.size)
        return iv + tag + cipherCore
    }

    internal fun aesGcmDecryptCombined(combined: ByteArray, key32: ByteArray, aad: ByteArray): ByteArray {
        // Rejects anything shorter than IV plus tag; an empty plaintext still yields exactly 28
        // bytes.
        require(combined.size >= 12 + 16) { "Encrypted payload too short." }
        val iv = combined.copyOfRange(0, 12)
        val tag = combined.copyOfRange(12, 28)
        val cipherCore = combined.copyOfRange(28, combined.size)
        // Puts the tag back at the end, where the JCE GCM cipher expects it.
        val withTag = cipherCore + tag
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key32, "AES"), GCMParameterSpec(128, iv))
        cipher.updateAAD(aad)
        return cipher.doFinal(withTag)
    }

    /**
     * Byte fields are written as Base64 strings. A null value passed to org.json put removes the
     * key, so null fields are absent from the JSON.
     */
    internal fun credentialsToJsonArray(records: List<CredentialEntity>): JSONArray {
        val array = JSONArray()
        for (entity in records) {
            array.put(
                JSONObject().apply {
                    put("Id", entity.id)
                    put("Title", entity.title)
                    put("Username", entity.username)
                    put("EncryptedPassword", Base64.getEncoder().encodeToString(entity.encryptedPassword))
                    put("PasswordIv", Base64.getEncoder().encodeToString(entity.passwordIv))
                    put("Url", entity.url)
                    put(
                        "EncryptedNotes",
                        entity.encryptedNotes?.let { Base64.getEncoder().encodeToString(it) }
                    )
                    put("NotesIv", entity.notesIv?.let { Base64.getEncoder().encodeToString(it) })
                    put(
                        "EncryptedTotpSecret",
                        entity.encryptedTotpSecret?.let { Base64.getEncoder().encodeToString(it) }
                    )
                    put("TotpSecretIv", entity.totpSecretIv?.let { Base64.getEncoder().encodeToString(it) })
                    put("CategoryId", entity.categoryId)
                    put("IsFavorite", entity.isFavorite)
                    put("IsTrash", entity.isTrash)
                    put("CreatedAt", entity.createdAt)
                    put("UpdatedAt", entity.updatedAt)
                    put("CustomFieldsJson", entity.customFieldsJson)
                    put("AuditHash", entity.auditHash)
                    put("DeletedAt", entity.deletedAt)
                    put("PasswordUpdatedAt", entity.passwordUpdatedAt)
                }
            )
        }
        return array
    }

    /**
     * Each key is tried in PascalCase, then camelCase, then a default. A missing id gets a random
     * UUID, missing timestamps get the current time, the category defaults to "LOGINS", and empty
     * or blank byte fields become an empty array or null.
     */
    internal fun jsonArrayToCredentials(arr: JSONArray?): List<CredentialEntity> {
        if (arr == null) return emptyList()
        val result = ArrayList<CredentialEntity>(arr.length())
        for (index in 0 until arr.length()) {
            val obj = arr.getJSONObject(index)
            // Read first because passwordUpdatedAt falls back to this value when neither of its
            // keys is present.
            val updatedAt = obj.optLong("UpdatedAt", obj.optLong("updatedAt", System.currentTimeMillis()))
            result += CredentialEntity(
                id = obj.optString("Id", obj.optString("id", UUID.randomUUID().toString())),
                title = obj.optString("Title", obj.optString("title", "")),
                username = obj.optString("Username", obj.optString("username", "")),
                encryptedPassword = (obj.optString("EncryptedPassword", obj.optString("encryptedPassword", "")))
                    .takeIf { it.isNotEmpty() }
                    ?.let { Base64.getDecoder().decode(it.trim()) }
                    ?: ByteArray(0),
                passwordIv = (obj.optString("PasswordIv", obj.optString("passwordIv", "")))
                    .takeIf { it.isNotEmpty() }
                    ?.let { Base64.getDecoder().decode(it.trim()) }
                    ?: ByteArray(0),
                url = obj.optNullableString("Url", "url")?.takeIf { it.isNotBlank() },
                encryptedNotes = obj.optNullableString("EncryptedNotes", "encryptedNotes")
                    ?.takeIf { it.isNotBlank() }
                    ?.let { Base64.getDecoder().decode(it.trim()) },
                notesIv = obj.optNullableString("NotesIv", "notesIv")
                    ?.takeIf { it.isNotBlank() }
                    ?.let { Base64.getDecoder().decode(it.trim()) },
                encryptedTotpSecret = obj.optNullableString(
                    "EncryptedTotpSecret",
                    "encryptedTotpSecret"
                )
                    ?.takeIf { it.isNotBlank() }
                    ?.let { Base64.getDecoder().decode(it.trim()) },
                totpSecretIv = obj.optNullableString("TotpSecretIv", "totpSecretIv")
                    ?.takeIf { it.isNotBlank() }
                    ?.let { Base64.getDecoder().decode(it.trim()) },
                categoryId = obj.optString("CategoryId", obj.optString("categoryId", "LOGINS")),
                isFavorite = obj.optBoolean("IsFavorite", obj.optBoolean("isFavorite", false)),
                isTrash = obj.optBoolean("IsTrash", obj.optBoolean("isTrash", false)),
                createdAt = obj.optLong("CreatedAt", obj.optLong("createdAt", System.currentTimeMillis())),
                updatedAt = updatedAt,
                customFieldsJson = obj.optNullableString("CustomFieldsJson", "customFieldsJson"),
                auditHash = obj.optNullableString("AuditHash", "auditHash"),
                deletedAt = when {
                    // deletedAt stays null unless one of its keys holds a non-null value; getLong
                    // throws if that value is not numeric.
                    obj.has("DeletedAt") && !obj.isNull("DeletedAt") -> obj.getLong("DeletedAt")
                    obj.has("deletedAt") && !obj.isNull("deletedAt") -> obj.getLong("deletedAt")
                    else -> null
                },
                passwordUpdatedAt = obj.optLong(
                    "PasswordUpdatedAt",
                    obj.optLong("passwordUpdatedAt", updatedAt)
                )
            )
        }
        return result
    }

    /**
     * Returns the primary key's value, or the fallback's, or null. The literal text "null" is also
     * treated as null.
     */
    private fun JSONObject.optNullableString(primary: String, fallback: String): String? {
        val value = when {
            has(primary) && !isNull(primary) -> getString(primary)
            has(fallback) && !isNull(fallback) -> getString(fallback)
            else -> null
        }
        return value?.takeIf { it != "null" }
    }

    /**
     * Ties every ciphertext to the frame format. Decrypting with different associated data fails
     * the tag check.
     */
    private val AAD = FRAME_PREFIX.toByteArray(Charsets.US_ASCII)

    /** Re-encrypt JCE fields from source MEK to destination MEK. */
    fun reEncryptCredentials(
        records: List<CredentialEntity>,
        sourceMek: ByteArray,
        destMek: ByteArray
    ): List<CredentialEntity> {
        // Identical keys return the same list without decrypting anything.
        if (sourceMek.contentEquals(destMek)) return records
        return records.map { record ->
            val (newPw, newPwIv) = reEncryptJceField(
                record.encryptedPassword,
                record.passwordIv,
                sourceMek,
                destMek
            )
            // Notes and TOTP fields are re-encrypted only when both the ciphertext and its IV are
            // present; otherwise the pair is kept unchanged.
            val (newNotes, newNotesIv) = if (record.encryptedNotes != null && record.notesIv != null) {
                reEncryptJceField(record.encryptedNotes, record.notesIv, sourceMek, destMek)
            } else {
                record.encryptedNotes to record.notesIv
            }
            val (newTotp, newTotpIv) = if (record.encryptedTotpSecret != null && record.totpSecretIv != null) {
                reEncryptJceField(record.encryptedTotpSecret, record.totpSecretIv, sourceMek, destMek)
            } else {
                record.encryptedTotpSecret to record.totpSecretIv
            }
            record.copy(
                encryptedPassword = newPw,
                passwordIv = newPwIv,
                encryptedNotes = newNotes,
                notesIv = newNotesIv,
                encryptedTotpSecret = newTotp,
                totpSecretIv = newTotpIv
            )
        }
    }

    /**
     * Decrypts under the source key and re-encrypts under the destination key with a new 12-byte
     * IV, then zeroes the plaintext. An empty input, or any exception during decryption or
     * encryption, returns the original pair unchanged.
     */
    private fun reEncryptJceField(
        ciphertextWithTag: ByteArray,
        iv: ByteArray,
        sourceKey: ByteArray,
        destKey: ByteArray
    ): Pair<ByteArray, ByteArray> {
        if (ciphertextWithTag.isEmpty() || iv.isEmpty()) return ciphertextWithTag to iv
        return try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(sourceKey, "AES"), GCMParameterSpec(128, iv))
            val plain = cipher.doFinal(ciphertextWithTag)
            try {
                val newIv = ByteArray(12).also { SecureRandom().nextBytes(it) }
                val enc = Cipher.getInstance("AES/GCM/NoPadding")
                enc.init(Cipher.ENCRYPT_MODE, SecretKeySpec(destKey, "AES"), GCMParameterSpec(128, newIv))
                enc.doFinal(plain) to newIv
            } finally {
                plain.fill(0)
            }
        } catch (_: Exception) {
            ciphertextWithTag to iv
        }
    }
}

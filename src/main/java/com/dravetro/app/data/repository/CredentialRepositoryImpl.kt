/*
 * Stores and reads credentials, encrypting password, notes and TOTP secret with AES-GCM under the
 * master encryption key before they reach the DAO and decrypting them on the way back. Writes go
 * through saveCredential, which encrypts each secret field, derives an audit hash and inserts one
 * entity. Every decrypting read follows one pattern: fetch the key from the session manager, map
 * each entity through mapToDomain, and wipe the key in a finally block. Flow variants repeat that
 * pattern per emission, while trash, delete and favorite updates touch only the DAO and never
 * request the key.
 */
package com.dravetro.app.data.repository

import com.dravetro.app.core.crypto.AesGcmCipher
import com.dravetro.app.core.crypto.AesGcmEngine
import com.dravetro.app.core.crypto.CryptoMemory
import com.dravetro.app.core.database.CredentialDao
import com.dravetro.app.core.database.CredentialEntity
import com.dravetro.app.domain.model.Credential
import com.dravetro.app.domain.model.CredentialCategory
import com.dravetro.app.domain.repository.CredentialRepository
import com.dravetro.app.domain.security.VaultSessionManager
import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Concrete implementation of [CredentialRepository] binding
 * database operations with local AES-GCM encryption.
 *
 * Every suspending operation runs on [ioDispatcher]. Operations that decrypt
 * obtain the master encryption key from [VaultSessionManager] and wipe it
 * (via `finally`) once they are done.
 */
class CredentialRepositoryImpl(
    internal val dao: CredentialDao,
    internal val sessionManager: VaultSessionManager,
    internal val cipher: AesGcmCipher = AesGcmEngine(),
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : CredentialRepository {

    // -------------------------------------------------------------------------
    // Write
    // -------------------------------------------------------------------------

    override suspend fun saveCredential(credential: Credential): String {
        // The key is fetched inside the IO context, so a failure from the session manager surfaces
        // before any encryption starts and the finally below is not entered.
        return withContext(ioDispatcher) {
            val mek = sessionManager.getMasterEncryptionKey()
            try {
                // Plaintext bytes are wiped right after encryption; the String in the domain model
                // itself cannot be wiped and stays in memory.
                val passwordBytes = credential.passwordPlaintext.toByteArray(Charsets.UTF_8)
                val encryptedPassword = cipher.encrypt(passwordBytes, mek)
                CryptoMemory.wipe(passwordBytes)

                // Null notes stay null, so the entity gets both a null ciphertext and a null IV,
                // which is exactly the pair mapToDomain checks before decrypting.
                val encryptedNotes = credential.notesPlaintext?.let { notes ->
                    val notesBytes = notes.toByteArray(Charsets.UTF_8)
                    val result = cipher.encrypt(notesBytes, mek)
                    CryptoMemory.wipe(notesBytes)
                    result
                }

                // Same null-preserving pattern as notes: a credential without a TOTP secret stores
                // neither ciphertext nor IV.
                val encryptedTotpSecret = credential.totpSecretPlaintext?.let { secret ->
                    val secretBytes = secret.toByteArray(Charsets.UTF_8)
                    val result = cipher.encrypt(secretBytes, mek)
                    CryptoMemory.wipe(secretBytes)
                    result
                }

                // Must run before the finally wipes the key; equal passwords under the same key
                // give the same hex string, which is what the duplicate audit hash queries
                // compare.
                val auditHash = computeAuditHash(credential.passwordPlaintext, mek)

                // An empty id marks a new credential, so createdAt is stamped now; for an existing
                // id the caller's createdAt is kept, while updatedAt and passwordUpdatedAt are
                // stamped now on every save.
                val entity = CredentialEntity(
                    id = credential.id,
                    title = credential.title,
                    username = credential.username,
                    encryptedPassword = encryptedPassword.ciphertext,
                    passwordIv = encryptedPassword.iv,
                    url = credential.url,
                    encryptedNotes = encryptedNotes?.ciphertext,
                    notesIv = encryptedNotes?.iv,
                    encryptedTotpSecret = encryptedTotpSecret?.ciphertext,
                    totpSecretIv = encryptedTotpSecret?.iv,
                    categoryId = credential.category.key,
                    isFavorite = credential.isFavorite,
                    isTrash = credential.isTrash,
                    deletedAt = credential.deletedAt,
                    createdAt = if (credential.id.isEmpty()) System.currentTimeMillis() else credential.createdAt,
                    updatedAt = System.currentTimeMillis(),
                    passwordUpdatedAt = System.currentTimeMillis(),
                    auditHash = auditHash,
                    customFieldsJson = CustomFieldsJsonAdapter.toJson(credential.customFields),
                )

                // New credentials get a random UUID string here, after the entity is built; the
                // returned id is therefore the generated one, not the empty input.
                val entityToSave = if (credential.id.isEmpty()) {
                    entity.copy(id = java.util.UUID.randomUUID().toString())
                } else {
                    entity
                }

                // Insert is used for both new and existing ids, so replacing an existing row
                // depends on the DAO's insert conflict behavior.
                dao.insert(entityToSave)
                entityToSave.id
            } finally {
                // Runs on success and on any exception from encryption, hashing or the insert, so
                // the caller never has to wipe the key.
                CryptoMemory.wipe(mek)
            }
        }
    }

    // -------------------------------------------------------------------------
    // Read (one-shot)
    // -------------------------------------------------------------------------

    override suspend fun getCredential(id: String): Credential? {
        // The key is requested even when the id does not exist, so a locked session fails here
        // regardless of the lookup result.
        return withContext(ioDispatcher) {
            val mek = sessionManager.getMasterEncryptionKey()
            try {
                // Returning null from inside try still passes through finally, so the key is wiped
                // on the not-found path too.
                val entity = dao.getById(id) ?: return@withContext null
                mapToDomain(entity, mek)
            } finally {
                CryptoMemory.wipe(mek)
            }
        }
    }

    /**
     * Same fetch, map and wipe sequence as getCredential; a single entity that fails to decrypt
     * makes the whole call throw.
     */
    override suspend fun getAllActive(): List<Credential> {
        return withContext(ioDispatcher) {
            val mek = sessionManager.getMasterEncryptionKey()
            try {
                val entities = dao.getActiveCredentials()
                // The early return skips mapping but the key was already fetched and is still
                // wiped by finally.
                if (entities.isEmpty()) return@withContext emptyList()
                entities.map { mapToDomain(it, mek) }
            } finally {
                CryptoMemory.wipe(mek)
            }
        }
    }

    // -------------------------------------------------------------------------
    // Read (reactive)
    // -------------------------------------------------------------------------

    /**
     * Returns a [Flow] of active credentials with decryption applied per
     * emission. The MEK is acquired for each emission and wiped afterwards.
     */
    override fun getAllActiveFlow(): Flow<List<Credential>> =
        dao.getActiveCredentialsFlow().map { entities ->
            if (entities.isEmpty()) return@map emptyList()
            // Unlike the suspend reads, the empty check runs first, so an empty emission never
            // requests the key; a locked session only fails emissions that carry rows.
            val mek = sessionManager.getMasterEncryptionKey()
            try {
                entities.map { mapToDomain(it, mek) }
            } finally {
                CryptoMemory.wipe(mek)
            }
        }

    // -------------------------------------------------------------------------
    // Delete / lifecycle
    // -------------------------------------------------------------------------

    override suspend fun deletePermanently(id: String): Boolean =
        withContext(ioDispatcher) { dao.deleteById(id) > 0 }

    /**
     * Only removes rows; no key is needed because nothing is decrypted.
     */
    override suspend fun deleteAll() {
        withContext(ioDispatcher) { dao.deleteAll() }
    }

    /**
     * These trash operations return true when the DAO reports at least one affected row, and false
     * for an unknown id.
     */
    override suspend fun moveToTrash(id: String): Boolean =
        withContext(ioDispatcher) { dao.moveToTrash(id) > 0 }

    override suspend fun restoreFromTrash(id: String): Boolean =
        withContext(ioDispatcher) { dao.restoreFromTrash(id) > 0 }

    /**
     * Same decrypting pattern as getAllActive, applied to the DAO's trash query.
     */
    override suspend fun getAllTrashed(): List<Credential> {
        return withContext(ioDispatcher) {
            val mek = sessionManager.getMasterEncryptionKey()
            try {
                val entities = dao.getTrashCredentials()
                if (entities.isEmpty()) return@withContext emptyList()
                entities.map { mapToDomain(it, mek) }
            } finally {
                CryptoMemory.wipe(mek)
            }
        }
    }

    /**
     * Per-emission key fetch and wipe, identical to getAllActiveFlow but over trashed rows.
     */
    override fun getAllTrashedFlow(): Flow<List<Credential>> =
        dao.getTrashCredentialsFlow().map { entities ->
            if (entities.isEmpty()) return@map emptyList()
            val mek = sessionManager.getMasterEncryptionKey()
            try {
                entities.map { mapToDomain(it, mek) }
            } finally {
                CryptoMemory.wipe(mek)
            }
        }

    /**
     * Returns the DAO's count of purged rows; the cutoff is an absolute epoch-millisecond value
     * chosen by the caller.
     */
    override suspend fun purgeTrashOlderThan(cutoffTimestamp: Long): Int =
        withContext(ioDispatcher) { dao.purgeTrashOlderThan(cutoffTimestamp) }

    override suspend fun purgeExpiredTrash(retentionMillis: Long): Int =
        withContext(ioDispatcher) {
            // For example, with now at 10,000,000,000 and a 30-day retention of 2,592,000,000 ms,
            // the cutoff becomes 7,408,000,000 and goes to the same DAO query as
            // purgeTrashOlderThan.
            val cutoff = System.currentTimeMillis() - retentionMillis
            dao.purgeTrashOlderThan(cutoff)
        }

    /**
     * Returns the number of rows the DAO removed from trash.
     */
    override suspend fun emptyTrash(): Int =
        withContext(ioDispatcher) { dao.emptyTrash() }

    // -------------------------------------------------------------------------
    // Filter / search
    // -------------------------------------------------------------------------

    override suspend fun filterByCategory(category: CredentialCategory): List<Credential> {
        // The category is matched by its stored key, the same value saveCredential writes into
        // categoryId.
        return withContext(ioDispatcher) {
            val mek = sessionManager.getMasterEncryptionKey()
            try {
                val entities = dao.getByCategory(category.key)
                if (entities.isEmpty()) return@withContext emptyList()
                entities.map { mapToDomain(it, mek) }
            } finally {
                CryptoMemory.wipe(mek)
            }
        }
    }

    /**
     * The category key is read once when the flow is built; later emissions keep using it.
     */
    override fun filterByCategoryFlow(category: CredentialCategory): Flow<List<Credential>> =
        dao.getByCategoryFlow(category.key).map { entities ->
            if (entities.isEmpty()) return@map emptyList()
            val mek = sessionManager.getMasterEncryptionKey()
            try {
                entities.map { mapToDomain(it, mek) }
            } finally {
                CryptoMemory.wipe(mek)
            }
        }

    /**
     * Decrypting read over the DAO's favorites query, with the usual key wipe in finally.
     */
    override suspend fun filterFavorites(): List<Credential> {
        return withContext(ioDispatcher) {
            val mek = sessionManager.getMasterEncryptionKey()
            try {
                val entities = dao.getFavorites()
                if (entities.isEmpty()) return@withContext emptyList()
                entities.map { mapToDomain(it, mek) }
            } finally {
                CryptoMemory.wipe(mek)
            }
        }
    }

    /**
     * Reactive counterpart of filterFavorites, fetching and wiping the key once per non-empty
     * emission.
     */
    override fun filterFavoritesFlow(): Flow<List<Credential>> =
        dao.getFavoritesFlow().map { entities ->
            if (entities.isEmpty()) return@map emptyList()
            val mek = sessionManager.getMasterEncryptionKey()
            try {
                entities.map { mapToDomain(it, mek) }
            } finally {
                CryptoMemory.wipe(mek)
            }
        }

    /**
     * Reads the current flag and writes its negation; a missing row yields false without any
     * update.
     */
    override suspend fun toggleFavorite(id: String): Boolean =
        withContext(ioDispatcher) {
            val entity = dao.getById(id) ?: return@withContext false
            // True only when the DAO reports an updated row.
            dao.setFavorite(id, !entity.isFavorite) > 0
        }

    /**
     * Sets the flag directly without reading first, so calling it twice with the same value leaves
     * the row unchanged.
     */
    override suspend fun setFavorite(id: String, isFavorite: Boolean): Boolean =
        withContext(ioDispatcher) {
            dao.setFavorite(id, isFavorite) > 0
        }

    override suspend fun search(query: String): List<Credential> {
        return withContext(ioDispatcher) {
            val mek = sessionManager.getMasterEncryptionKey()
            try {
                // A query that is empty after trimming, such as three spaces, falls back to all
                // active credentials instead of searching.
                val trimmedQuery = query.trim()
                val entities = if (trimmedQuery.isEmpty()) {
                    dao.getActiveCredentials()
                } else {
                    dao.searchActiveCredentials(trimmedQuery)
                }
                if (entities.isEmpty()) return@withContext emptyList()
                entities.map { mapToDomain(it, mek) }
            } finally {
                CryptoMemory.wipe(mek)
            }
        }
    }

    /**
     * Trimming and the choice between the full list and the search query happen once, when the
     * flow is created, not per emission.
     */
    override fun searchFlow(query: String): Flow<List<Credential>> {
        val trimmedQuery = query.trim()
        val entitiesFlow = if (trimmedQuery.isEmpty()) {
            dao.getActiveCredentialsFlow()
        } else {
            dao.searchActiveCredentialsFlow(trimmedQuery)
        }
        // Decryption here follows the same per-emission key fetch and wipe as the other flows.
        return entitiesFlow.map { entities ->
            if (entities.isEmpty()) return@map emptyList()
            val mek = sessionManager.getMasterEncryptionKey()
            try {
                entities.map { mapToDomain(it, mek) }
            } finally {
                CryptoMemory.wipe(mek)
            }
        }
    }

    // -------------------------------------------------------------------------
    // Integrity
    // -------------------------------------------------------------------------

    override suspend fun getDuplicateAuditHashes(): List<String> =
        withContext(ioDispatcher) { dao.getDuplicateAuditHashes() }

    /**
     * Which rows count as reused is decided by the DAO, presumably through the stored audit
     * hashes; this method only decrypts what it returns.
     */
    override suspend fun getReusedCredentials(): List<Credential> {
        return withContext(ioDispatcher) {
            val mek = sessionManager.getMasterEncryptionKey()
            try {
                val entities = dao.getAllReusedCredentials()
                if (entities.isEmpty()) return@withContext emptyList()
                entities.map { mapToDomain(it, mek) }
            } finally {
                CryptoMemory.wipe(mek)
            }
        }
    }

    // -------------------------------------------------------------------------
    // Companion utilities
    // -------------------------------------------------------------------------

    companion object {
        /**
         * Prefixed to the key before hashing, so the derived HMAC key differs from the encryption
         * key itself.
         */
        private const val AUDIT_DOMAIN = "dravetro_audit_hmac_key_v1"

        /**
         * Computes the audit hash for a password using the Domain Separation pattern:
         * 1. subKey = SHA-256([AUDIT_DOMAIN] || [mek] bytes)
         * 2. auditHash = HMAC-SHA-256(subKey, password bytes)
         *
         * Returns an empty string only when [password] is empty.
         * The intermediate subKey is wiped from memory after use; [mek] is owned by the caller.
         */
        fun computeAuditHash(password: String, mek: ByteArray): String {
            // Empty passwords get an empty hash, so they never produce an HMAC value that could be
            // matched against another credential.
            if (password.isEmpty()) return ""
            // Step 1 — Generate sub-key (Domain Separation).
            val digest = MessageDigest.getInstance("SHA-256")
            // The domain bytes go into the digest first and the key bytes second, giving SHA-256
            // of their concatenation as a 32-byte sub-key.
            digest.update(AUDIT_DOMAIN.toByteArray(Charsets.UTF_8))
            val subKey = digest.digest(mek)
            try {
                // Step 2 — Compute HMAC-SHA-256 of the password.
                val mac = Mac.getInstance("HmacSHA256")
                mac.init(SecretKeySpec(subKey, "HmacSHA256"))
                // The 32-byte HMAC becomes 64 lowercase hex characters, two per byte; a negative
                // byte such as -1 formats as ff.
                return mac.doFinal(password.toByteArray(Charsets.UTF_8))
                    .joinToString(separator = "") { byte -> "%02x".format(byte) }
            } finally {
                // The return value is computed before finally runs, so wiping the sub-key cannot
                // affect the returned string.
                CryptoMemory.wipe(subKey)
            }
        }
    }

    // -------------------------------------------------------------------------
    // Private mapping
    // -------------------------------------------------------------------------

    /**
     * Decrypts all encrypted fields of [entity] using [mek] and returns a domain
     * [Credential]. The raw intermediate byte arrays are wiped immediately after
     * being converted to their [String] representation.
     */
    internal fun mapToDomain(entity: CredentialEntity, mek: ByteArray): Credential {
        // The password is always decrypted; an entity whose ciphertext or IV fails authentication
        // makes this throw, and the caller's finally still wipes the key.
        val passwordBytes = cipher.decrypt(
            entity.encryptedPassword,
            entity.passwordIv,
            mek,
        )
        val password = String(passwordBytes, Charsets.UTF_8)
        CryptoMemory.wipe(passwordBytes)

        // Notes are decrypted only when both ciphertext and IV are present; if either is null the
        // domain value is null.
        val notes = if (entity.encryptedNotes != null && entity.notesIv != null) {
            val notesBytes = cipher.decrypt(
                entity.encryptedNotes,
                entity.notesIv,
                mek,
            )
            val value = String(notesBytes, Charsets.UTF_8)
            CryptoMemory.wipe(notesBytes)
            value
        } else null

        // The TOTP secret follows the same rule: both columns must be non-null, otherwise the
        // field is returned as null.
        val totpSecret = if (entity.encryptedTotpSecret != null && entity.totpSecretIv != null) {
            val secretBytes = cipher.decrypt(
                entity.encryptedTotpSecret,
                entity.totpSecretIv,
                mek,
            )
            val value = String(secretBytes, Charsets.UTF_8)
            CryptoMemory.wipe(secretBytes)
            value
        } else null

        // Non-secret columns are copied as stored; the category is rebuilt from its key and custom
        // fields are parsed back from the JSON written on save.
        return Credential(
            id = entity.id,
            title = entity.title,
            username = entity.username,
            passwordPlaintext = password,
            url = entity.url,
            notesPlaintext = notes,
            totpSecretPlaintext = totpSecret,
            category = CredentialCategory.fromKey(entity.categoryId),
            isFavorite = entity.isFavorite,
            isTrash = entity.isTrash,
            deletedAt = entity.deletedAt,
            createdAt = entity.createdAt,
            updatedAt = entity.updatedAt,
            passwordUpdatedAt = entity.passwordUpdatedAt,
            customFields = CustomFieldsJsonAdapter.fromJson(entity.customFieldsJson),
        )
    }
}

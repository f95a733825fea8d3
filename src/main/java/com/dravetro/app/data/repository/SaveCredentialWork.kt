/*
 * Turns a domain credential into a stored row. Each plaintext secret becomes UTF-8 bytes, is
 * encrypted under the same master-key snapshot, and has its bytes wiped whether or not encryption
 * throws. The password's audit hash is compared with the stored row's hash to decide whether the
 * password-change timestamp moves. All encryption and hashing must stay inside the outer try so
 * the key is released on every path.
 */
package com.dravetro.app.data.repository

import com.dravetro.app.core.crypto.CryptoMemory
import com.dravetro.app.core.database.CredentialEntity
import com.dravetro.app.domain.model.Credential

import java.nio.charset.StandardCharsets

/**
 * Encrypts the credential's secrets with a snapshot of the session master key, stores the
 * entity and returns the credential id. The key snapshot is wiped afterwards.
 */
private class SaveCredentialWork(
    private val credential: Credential,
    private val repository: CredentialRepositoryImpl,
) {
    suspend fun execute(): String {
        // This check runs before the key is fetched, so a blank title throws
        // IllegalArgumentException with no key to wipe.
        require(credential.title.isNotBlank()) { "Credential title must not be blank" }
        val key = repository.sessionManager.getMasterEncryptionKey()
        return try {
            val passwordSource = credential.passwordPlaintext.toByteArray(StandardCharsets.UTF_8)
            val enc = try {
                repository.cipher.encrypt(passwordSource, key)
            } finally {
                CryptoMemory.wipe(passwordSource)
            }
            // A null value skips encryption, so both its ciphertext and IV are stored as null.
            val notesEnc = credential.notesPlaintext?.toByteArray(StandardCharsets.UTF_8)?.let { src ->
                try {
                    repository.cipher.encrypt(src, key)
                } finally {
                    CryptoMemory.wipe(src)
                }
            }
            val totpEnc = credential.totpSecretPlaintext?.toByteArray(StandardCharsets.UTF_8)?.let { src ->
                try {
                    repository.cipher.encrypt(src, key)
                } finally {
                    CryptoMemory.wipe(src)
                }
            }
            val auditHash = CredentialRepositoryImpl.computeAuditHash(credential.passwordPlaintext, key)
            val existing = repository.dao.getById(credential.id)
            // Example: if the stored row has timestamp 1000 and the hash differs, a caller value
            // of 1000 or 0 yields now, while 2000 is kept. An unchanged hash always keeps the
            // stored time and ignores the caller's.
            val passwordUpdatedAt = when {
                existing == null -> {
                    // For a new row, a zero or negative caller timestamp means now.
                    if (credential.passwordUpdatedAt > 0L) credential.passwordUpdatedAt
                    else System.currentTimeMillis()
                }
                existing.auditHash != auditHash -> {
                    // Password changed: use the caller's timestamp only if it differs from the stored one.
                    if (credential.passwordUpdatedAt > 0L && credential.passwordUpdatedAt != existing.passwordUpdatedAt) {
                        credential.passwordUpdatedAt
                    } else {
                        System.currentTimeMillis()
                    }
                }
                else -> existing.passwordUpdatedAt
            }
            // Text fields are trimmed here, and updatedAt is set to now on every save.
            val entity = CredentialEntity(
                id = credential.id,
                title = credential.title.trim(),
                username = credential.username.trim(),
                encryptedPassword = enc.ciphertext,
                passwordIv = enc.iv,
                url = credential.url?.trim(),
                encryptedNotes = notesEnc?.ciphertext,
                notesIv = notesEnc?.iv,
                encryptedTotpSecret = totpEnc?.ciphertext,
                totpSecretIv = totpEnc?.iv,
                categoryId = credential.category.key,
                isFavorite = credential.isFavorite,
                isTrash = credential.isTrash,
                createdAt = credential.createdAt,
                updatedAt = System.currentTimeMillis(),
                customFieldsJson = CustomFieldsJsonAdapter.toJson(credential.customFields),
                auditHash = auditHash,
                deletedAt = credential.deletedAt,
                passwordUpdatedAt = passwordUpdatedAt,
            )
            repository.dao.insert(entity)
            // The caller's id is returned unchanged; no id is generated here.
            credential.id
        } finally {
            CryptoMemory.wipe(key)
        }
    }
}

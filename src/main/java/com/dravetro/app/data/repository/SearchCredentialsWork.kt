/*
 * Searches active credentials for a trimmed query and decrypts each match with one key snapshot,
 * which is wiped after mapping.
 */
package com.dravetro.app.data.repository

import com.dravetro.app.core.crypto.CryptoMemory
import com.dravetro.app.domain.model.Credential

private class SearchCredentialsWork(
    private val query: String,
    private val repository: CredentialRepositoryImpl,
) {
    suspend fun execute(): List<Credential> {
        val trimmed = query.trim()
        // A blank query such as "  " returns all active credentials and never fetches a key here.
        if (trimmed.isEmpty()) return repository.getAllActive()
        val key = repository.sessionManager.getMasterEncryptionKey()
        return try {
            val rows = repository.dao.searchActiveCredentials(trimmed)
            if (rows.isEmpty()) emptyList() else rows.map { repository.mapToDomain(it, key) }
        } finally {
            CryptoMemory.wipe(key)
        }
    }
}

/*
 * Decrypts each entity list that the upstream flow emits, using a fresh key snapshot per emission,
 * then passes the mapped list downstream.
 */
package com.dravetro.app.data.repository

import com.dravetro.app.core.crypto.CryptoMemory
import com.dravetro.app.core.database.CredentialEntity
import com.dravetro.app.domain.model.Credential

import kotlinx.coroutines.flow.FlowCollector

internal class SearchFlowMappedCollector(
    private val collector: FlowCollector<List<Credential>>,
    private val repository: CredentialRepositoryImpl,
) : FlowCollector<List<CredentialEntity>> {
    override suspend fun emit(value: List<CredentialEntity>) {
        // An empty list is forwarded as empty without requesting a key.
        val mapped = if (value.isEmpty()) {
            emptyList()
        } else {
            val key = repository.sessionManager.getMasterEncryptionKey()
            try {
                value.map { repository.mapToDomain(it, key) }
            } finally {
                CryptoMemory.wipe(key)
            }
        }
        // The key is already wiped here, so downstream handling never runs while it is held.
        collector.emit(mapped)
    }
}

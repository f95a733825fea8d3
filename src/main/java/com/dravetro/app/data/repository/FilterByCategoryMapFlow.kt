/*
 * Turns each list of stored credential rows from the source flow into decrypted domain
 * credentials, reading the master key once per non-empty list and wiping it after mapping.
 */
package com.dravetro.app.data.repository

import com.dravetro.app.core.crypto.CryptoMemory
import com.dravetro.app.core.database.CredentialEntity
import com.dravetro.app.domain.model.Credential

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class FilterByCategoryMapFlow(
    private val source: Flow<List<CredentialEntity>>,
    private val repo: CredentialRepositoryImpl
) : Flow<List<Credential>> {
    override suspend fun collect(collector: FlowCollector<List<Credential>>) {
        source.collect { entities ->
            val decrypted = if (entities.isEmpty()) emptyList() else {
                // A new key is read for every emission because the previous one was wiped.
                val key = repo.sessionManager.getMasterEncryptionKey()
                try {
                    entities.map { entity -> repo.mapToDomain(entity, key) }
                } finally {
                    // The key is wiped even if mapping an entity throws.
                    CryptoMemory.wipe(key)
                }
            }
            // An empty source list is passed on as an empty list without reading the key.
            collector.emit(decrypted)
        }
    }
}

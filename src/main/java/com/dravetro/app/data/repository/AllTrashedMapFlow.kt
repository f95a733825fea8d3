/*
 * Each list from the source is mapped entity by entity into domain credentials under one master
 * key, which is read only for non-empty lists and wiped once that list is done.
 */
package com.dravetro.app.data.repository

import com.dravetro.app.core.crypto.CryptoMemory
import com.dravetro.app.core.database.CredentialEntity
import com.dravetro.app.domain.model.Credential

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AllTrashedMapFlow(
    private val source: Flow<List<CredentialEntity>>,
    private val repo: CredentialRepositoryImpl
) : Flow<List<Credential>> {
    override suspend fun collect(collector: FlowCollector<List<Credential>>) {
        source.collect { entities ->
            val decrypted = if (entities.isEmpty()) emptyList() else {
                // The key lives only for this one list, not across the flow.
                val key = repo.sessionManager.getMasterEncryptionKey()
                try {
                    entities.map { entity -> repo.mapToDomain(entity, key) }
                } finally {
                    // Runs even if an entity fails to map, so the key is always cleared.
                    CryptoMemory.wipe(key)
                }
            }
            // Emission follows the wipe, and empty input yields an empty list.
            collector.emit(decrypted)
        }
    }
}

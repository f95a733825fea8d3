/*
 * Maps every list from the source flow into domain credentials, using one master key per list that
 * is wiped as soon as the list is mapped.
 */
package com.dravetro.app.data.repository

import com.dravetro.app.core.crypto.CryptoMemory
import com.dravetro.app.core.database.CredentialEntity
import com.dravetro.app.domain.model.Credential

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class FilterFavoritesMapFlow(
    private val source: Flow<List<CredentialEntity>>,
    private val repo: CredentialRepositoryImpl
) : Flow<List<Credential>> {
    override suspend fun collect(collector: FlowCollector<List<Credential>>) {
        source.collect { entities ->
            val decrypted = if (entities.isEmpty()) emptyList() else {
                // This is skipped for empty lists, so an empty list never reads the key.
                val key = repo.sessionManager.getMasterEncryptionKey()
                try {
                    entities.map { entity -> repo.mapToDomain(entity, key) }
                } finally {
                    // This runs whether or not mapping succeeds, so a failed decrypt still clears
                    // the key.
                    CryptoMemory.wipe(key)
                }
            }
            // Emission happens after the wipe, so the collector never runs while the key is live.
            collector.emit(decrypted)
        }
    }
}

/*
 * Decrypts each list of rows emitted by the source into domain credentials, reading the master key
 * from the session for that list only and wiping it in a finally block.
 */
package com.dravetro.app.data.repository

import com.dravetro.app.core.crypto.CryptoMemory
import com.dravetro.app.core.database.CredentialEntity
import com.dravetro.app.domain.model.Credential

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AllActiveMapFlow(
    private val source: Flow<List<CredentialEntity>>,
    private val repo: CredentialRepositoryImpl
) : Flow<List<Credential>> {
    override suspend fun collect(collector: FlowCollector<List<Credential>>) {
        source.collect { entities ->
            val decrypted = if (entities.isEmpty()) emptyList() else {
                // A source emitting three lists with rows reads the key three times.
                val key = repo.sessionManager.getMasterEncryptionKey()
                try {
                    entities.map { entity -> repo.mapToDomain(entity, key) }
                } finally {
                    // The wipe runs before emit, including when mapToDomain throws.
                    CryptoMemory.wipe(key)
                }
            }
            // An empty list reaches the collector as an empty list, with no key read.
            collector.emit(decrypted)
        }
    }
}

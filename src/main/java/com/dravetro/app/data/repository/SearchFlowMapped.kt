/*
 * Adapts a flow of stored entity lists into a flow of decrypted credentials by giving each
 * collection its own mapping collector.
 */
package com.dravetro.app.data.repository

import com.dravetro.app.core.database.CredentialEntity
import com.dravetro.app.domain.model.Credential

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class SearchFlowMapped(
    private val upstream: Flow<List<CredentialEntity>>,
    private val repository: CredentialRepositoryImpl,
) : Flow<List<Credential>> {
    override suspend fun collect(collector: FlowCollector<List<Credential>>) {
        upstream.collect(SearchFlowMappedCollector(collector, repository))
    }
}

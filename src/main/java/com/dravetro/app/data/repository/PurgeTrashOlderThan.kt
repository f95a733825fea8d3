/*
 * Passes the DAO a cutoff of now minus retentionMillis, returning its count.
 */
package com.dravetro.app.data.repository

suspend fun CredentialRepositoryImpl.purgeTrashOlderThan(retentionMillis: Long): Int =
    dao.purgeTrashOlderThan(System.currentTimeMillis() - retentionMillis)

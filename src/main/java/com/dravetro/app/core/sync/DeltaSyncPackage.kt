/*
 * Holds a decrypted sync file's JSON metadata fields and its credential records.
 */
package com.dravetro.app.core.sync

import com.dravetro.app.core.database.CredentialEntity

data class DeltaSyncPackage(
    val schemaVersion: Int,
    val deviceId: String,
    val exportedAtEpochMs: Long,
    val sinceEpochMs: Long,
    val records: List<CredentialEntity>
)

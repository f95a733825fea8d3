/*
 * Holds one sync transfer: session and sender details, credential records, and an optional base64
 * value.
 */
package com.dravetro.app.core.sync

import com.dravetro.app.core.database.CredentialEntity

data class QrSyncPackage(
    val version: Int,
    val sessionId: String,
    val deviceName: String,
    val timestampMs: Long,
    val records: List<CredentialEntity>,
    val sourceMekBase64: String? = null
)

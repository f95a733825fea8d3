/*
 * Holds one vault entry's password, category, trash flag, last update time, TOTP flag and optional
 * precomputed reuse hash.
 */
package com.dravetro.app.feature.audit

data class AuditableItem(
    val id: String,
    val title: String,
    val passwordPlaintext: String = "",
    val category: String = "LOGINS",
    val isTrash: Boolean = false,
    val passwordUpdatedAt: Long = System.currentTimeMillis(),
    val hasTotp: Boolean = false,
    val auditHash: String? = null
)

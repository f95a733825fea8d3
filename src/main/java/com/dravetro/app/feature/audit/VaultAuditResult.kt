/*
 * Holds one audit run's flagged item lists, its 0–100 health score, the active item count and when
 * it ran.
 */
package com.dravetro.app.feature.audit

data class VaultAuditResult(
    val weakCredentials: List<AuditableItem>,
    val reusedCredentials: List<AuditableItem>,
    val staleCredentials: List<AuditableItem>,
    val missingTotpCredentials: List<AuditableItem>,
    val healthScore: Int,
    val totalActiveCount: Int,
    val timestamp: Long = System.currentTimeMillis()
)

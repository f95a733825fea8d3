package com.dravetro.app.feature.audit

/**
 * Guvenlik denetimi sonucunu tasiyan ust duzey rapor.
 *
 * @property findings         Tespit edilen tum zafiyetlerin listesi
 * @property score            Denetim skoru
 * @property totalScannedItems Denetlenen toplam credential sayisi
 */
data class AuditReport(
    val findings: List<AuditFinding>,
    val score: Int,
    val totalScannedItems: Int
)

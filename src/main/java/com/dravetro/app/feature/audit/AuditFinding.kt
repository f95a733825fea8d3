package com.dravetro.app.feature.audit

/**
 * Tek bir zafiyet tespiti icin sonuc modeli.
 *
 * @property credentialId Zafiyetin bulundugu credential ID'si
 * @property title        Credential basligi (raporda gosterilecek)
 * @property type         Bulgu turu
 * @property severity     Siddet seviyesi (kritik, yuksek, orta, bilgi)
 * @property detail       Zafiyetin kisa aciklamasi
 */
data class AuditFinding(
    val credentialId: String,
    val title: String,
    val type: AuditFindingType,
    val severity: AuditSeverity,
    val detail: String
)

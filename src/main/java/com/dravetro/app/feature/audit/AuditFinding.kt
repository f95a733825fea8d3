package com.dravetro.app.feature.audit

/**
 * Tek bir zafiyet tespiti icin sonuc modeli.
 *
 * @property credentialId Zafiyetin bulundugu credential ID'si
 * @property credentialTitle Credential basligi (raporda gosterilecek)
 * @property type         Bulgu turu
 * @property severity     Siddet seviyesi (kritik, yuksek, orta, bilgi)
 * @property message      Zafiyetin kisa aciklamasi
 */
data class AuditFinding(
    val credentialId: String,
    val credentialTitle: String,
    val type: AuditFindingType,
    val severity: AuditSeverity,
    val message: String
)

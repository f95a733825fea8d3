package com.dravetro.app.feature.audit

/**
 * Sadece denetim icin gerekli minimal credential verisi.
 *
 * Bu model, tam [com.dravetro.app.domain.model.Credential] yerine
 * yalnizca denetim icin gereken alanlari tasir.
 *
 * @property id             Credential benzersiz kimlik degeri
 * @property title          Kayit basligi (raporlamada gosterim icin)
 * @property passwordPlaintext Parola plaintext degeri
 * @property hasTotpSecret  TOTP/2FA secret bilgisi var mi?
 * @property passwordUpdatedAt Son şifre guncelleme zamani (ms cinsinden)
 */
data class AuditableCredential(
    val id: String,
    val title: String,
    val passwordPlaintext: String,
    val hasTotpSecret: Boolean,
    val passwordUpdatedAt: Long
)

package com.dravetro.app.feature.audit

/**
 * Bulgu turleri kategorilendirmesi.
 */
enum class AuditFindingType {
    /** Zayif parola tespiti */
    WEAK_PASSWORD,
    /** Birden fazla credential'ta ayni parola kullanimi */
    REUSED_PASSWORD,
    /** Uzun suredir degistirilmemis parola */
    OLD_PASSWORD,
    /** Iki asamali dogrulama (TOTP) eksikligi */
    MISSING_2FA,
    /** Parolasi bos olan kayit */
    NO_PASSWORD
}

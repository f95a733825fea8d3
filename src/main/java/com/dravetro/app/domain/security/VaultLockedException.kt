package com.dravetro.app.domain.security

/**
 * Vault MEK oturumu bulunamadiginda (kilitli durumdayken) oluşan özel hata.
 */
class VaultLockedException(
    message: String = "Vault is locked: Master Encryption Key (MEK) is unavailable"
) : IllegalStateException(message)

/*
 * Keeps the 32-byte master key in memory between unlock and lock, and guards every access with the
 * instance's own monitor. setSessionMek must run first; until then getMasterEncryptionKey throws
 * VaultLockedException.
 */
package com.dravetro.app.domain.security

import com.dravetro.app.core.crypto.CryptoMemory

/**
 * [VaultSessionManager] arayüzünün bellek içi (In-Memory) uygulaması.
 * Kasa kilitlendiğinde RAM üzerindeki MEK dizisini üzerine yazarak güvenli bir şekilde siler.
 */
class InMemoryVaultSessionManager : VaultSessionManager {
    private var sessionMek: ByteArray? = null

    override fun isUnlocked(): Boolean = synchronized(this) {
        sessionMek != null
    }

    override fun getMasterEncryptionKey(): ByteArray = synchronized(this) {
        val mek = sessionMek
        if (mek != null) {
            // Returns a copy so a caller can wipe its own array without erasing the session key.
            mek.clone()
        } else {
            throw VaultLockedException()
        }
    }

    override fun setSessionMek(mek: ByteArray) = synchronized(this) {
        require(mek.size == 32) { "MEK must be exactly 32 bytes" }
        // Olası eski diziyi güvenlice sil
        sessionMek?.let {
            CryptoMemory.wipe(it)
        }
        // Stores a copy, so later changes to the caller's array leave the session key intact.
        sessionMek = mek.clone()
    }

    override fun clearSession() = synchronized(this) {
        sessionMek?.let {
            CryptoMemory.wipe(it)
        }
        sessionMek = null
    }
}

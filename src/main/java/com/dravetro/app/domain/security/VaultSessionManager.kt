package com.dravetro.app.domain.security

/**
 * Bellek (RAM) içinde Master Encryption Key (MEK) oturum yönetimini temin eden arabirim.
 */
interface VaultSessionManager {
    /**
     * Kasanın statusu; RAM'de geçerli bir MEK oturumu varsa `true` döner.
     */
    fun isUnlocked(): Boolean

    /**
     * RAM'de tutulan 32 baytlık Master Encryption Key byte dizisinin kopyasını döndürür.
     *
     * @throws VaultLockedException Kilitliyse (MEK mevcut değilse)
     */
    fun getMasterEncryptionKey(): ByteArray

    /**
     * Kasa açıldığında MEK oturumunu RAM'e set eder.
     *
     * @param mek 32 byte'lık master key byte dizisi
     */
    fun setSessionMek(mek: ByteArray)

    /**
     * Bellekte bulunan oturum MEK değerini temizler ve sessionı kilitler.
     */
    fun clearSession()
}

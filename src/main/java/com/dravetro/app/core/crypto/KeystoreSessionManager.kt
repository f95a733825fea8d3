/*
 * Declares a key lifecycle: create or check a key, build encrypt and decrypt ciphers from it, use
 * those ciphers to wrap and unwrap a master key, then remove the key.
 */
package com.dravetro.app.core.crypto

import javax.crypto.Cipher

/**
 * Interface for managing Session Keys protected by the hardware Keystore.
 */
interface KeystoreSessionManager {
    val keyAlias: String
    fun isBiometricKeyAvailable(): Boolean
    fun generateBiometricKey(requireStrongBox: Boolean = false): Boolean
    fun createEncryptCipher(): Cipher
    fun createDecryptCipher(iv: ByteArray): Cipher
    fun wrapMasterKey(mek: ByteArray, cipher: Cipher): ByteArray
    fun unwrapMasterKey(wrappedMek: ByteArray, cipher: Cipher): ByteArray
    fun removeBiometricKey()
}

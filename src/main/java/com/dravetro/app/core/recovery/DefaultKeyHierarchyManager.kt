/*
 * Generates a random 32-byte master key (MEK) and stores it wrapped in two slots. Slot 1 is
 * encrypted under a key that Argon2id derives from the master password and a random salt. Slot 2
 * is encrypted under a key the BIP39 engine derives from 24 mnemonic words and a passphrase.
 * Unlocking joins a slot's wrapped bytes and tag, then decrypts them with that slot's IV. The
 * reset and change methods recover the MEK by one route and rewrap only slot 1 under a fresh salt,
 * leaving slot 2 as it was. Every derived wrapping key is wiped in a finally block, even when
 * encryption or decryption throws.
 */
package com.dravetro.app.core.recovery

import com.dravetro.app.core.crypto.AesGcmCipher
import com.dravetro.app.core.crypto.AesGcmEngine
import com.dravetro.app.core.crypto.Argon2idEngine
import com.dravetro.app.core.crypto.Argon2idKdf
import com.dravetro.app.core.crypto.CryptoMemory

import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * The Argon2id, AES-GCM, BIP39 and random sources are constructor parameters with defaults, so
 * each can be replaced without changing the key flow.
 */
class DefaultKeyHierarchyManager(
    private val argon2idEngine: Argon2idKdf = Argon2idEngine(),
    private val aesGcmCipher: AesGcmCipher = AesGcmEngine(),
    private val bip39Engine: Bip39Engine = Bip39RecoveryEngine(),
    private val secureRandom: SecureRandom = SecureRandom(),
) : KeyHierarchyManager {

    companion object {
        const val MEK_SIZE_BYTES = 32
        const val SALT_SIZE_BYTES = 32
        const val BIP39_PBKDF2_ITERATIONS = 2048
        
        /**
         * This string is hashed ahead of the MEK, so the database passphrase is not a plain hash
         * of the MEK. Changing it changes every passphrase derived from an existing MEK.
         */
        private const val DB_KDF_DOMAIN = "dravetro_sqlcipher_db_key_v1"
    }

    /**
     * The caller owns the returned array and must wipe it; this class keeps no copy.
     */
    override fun generateMasterEncryptionKey(): ByteArray {
        val mek = ByteArray(MEK_SIZE_BYTES)
        secureRandom.nextBytes(mek)
        return mek
    }

    override fun initializeKeySlots(
        masterPassword: CharArray,
        mnemonicWords: List<String>,
        mek: ByteArray,
        isTestProfile: Boolean,
        passphrase: String
    ): KeySlots {
        // The caller's MEK is encrypted into both slots but is not wiped here.
        require(mek.size == MEK_SIZE_BYTES) { "MEK must be exactly $MEK_SIZE_BYTES bytes" }
        require(masterPassword.isNotEmpty()) { "Master password must not be empty" }
        require(mnemonicWords.size == 24) {
            "Mnemonic must contain exactly 24 words (provided: ${mnemonicWords.size})"
        }

        // 1. Derive Password Key K_pass_enc via Argon2id
        val passwordSalt = ByteArray(SALT_SIZE_BYTES)
        secureRandom.nextBytes(passwordSalt)
        // The test-profile flag goes straight to the KDF. The same flag must be given at unlock
        // time, or a different key is derived.
        val kPassEnc = argon2idEngine.deriveKey(masterPassword, passwordSalt, isTestProfile)
        val slot1Result = try {
            aesGcmCipher.encrypt(mek, kPassEnc)
        } finally {
            CryptoMemory.wipe(kPassEnc)
        }

        // 2. Derive Recovery Key K_rec from the mnemonic and passphrase
        val kRec = deriveRecoveryKeyInternal(mnemonicWords, passphrase)
        val slot2Result = try {
            aesGcmCipher.encrypt(mek, kRec)
        } finally {
            CryptoMemory.wipe(kRec)
        }

        // Extract the tag explicitly if the returned result only contains the ciphertext
        val slot1Tag = slot1Result.tag ?: slot1Result.ciphertext.copyOfRange(
            slot1Result.ciphertext.size - 16,
            slot1Result.ciphertext.size
        )
        // The slot 2 tag follows the same rule. When the result has no separate tag, the last 16
        // ciphertext bytes are used; for a 48-byte ciphertext that is bytes 32 to 47.
        val slot2Tag = slot2Result.tag ?: slot2Result.ciphertext.copyOfRange(
            slot2Result.ciphertext.size - 16,
            slot2Result.ciphertext.size
        )

        // The salt and both IVs are returned alongside the wrapped keys, because unlocking needs
        // them to rebuild the keys and decrypt.
        return KeySlots(
            passwordSalt = passwordSalt,
            slot1WrappedMek = slot1Result.ciphertextOnly,
            slot1Iv = slot1Result.iv,
            slot1Tag = slot1Tag,
            slot2WrappedMek = slot2Result.ciphertextOnly,
            slot2Iv = slot2Result.iv,
            slot2Tag = slot2Tag
        )
    }

    override fun unlockMekViaPassword(
        slots: KeySlots,
        password: CharArray,
        isTestProfile: Boolean
    ): ByteArray {
        require(password.isNotEmpty()) { "Password must not be empty" }
        
        // Only the stored salt, together with the same password and test flag, reproduces the
        // wrapping key.
        val kPassEnc = argon2idEngine.deriveKey(password, slots.passwordSalt, isTestProfile)
        return try {
            // Reconstruct ciphertext and tag payload for AES-GCM decrypt
            val combined = ByteArray(slots.slot1WrappedMek.size + slots.slot1Tag.size)
            System.arraycopy(slots.slot1WrappedMek, 0, combined, 0, slots.slot1WrappedMek.size)
            System.arraycopy(slots.slot1Tag, 0, combined, slots.slot1WrappedMek.size, slots.slot1Tag.size)
            aesGcmCipher.decrypt(combined, slots.slot1Iv, kPassEnc)
        } finally {
            CryptoMemory.wipe(kPassEnc)
        }
    }

    override fun unlockMekViaRecovery(
        slots: KeySlots,
        mnemonicWords: List<String>,
        passphrase: String
    ): ByteArray {
        // Only the word count is checked here; any further validation of the words is left to the
        // BIP39 engine.
        require(mnemonicWords.size == 24) {
            "Mnemonic must contain exactly 24 words"
        }
        
        val kRec = deriveRecoveryKeyInternal(mnemonicWords, passphrase)
        return try {
            // The payload is rebuilt in the same wrapped-bytes-then-tag order as slot 1, but from
            // the slot 2 fields.
            val combined = ByteArray(slots.slot2WrappedMek.size + slots.slot2Tag.size)
            System.arraycopy(slots.slot2WrappedMek, 0, combined, 0, slots.slot2WrappedMek.size)
            System.arraycopy(slots.slot2Tag, 0, combined, slots.slot2WrappedMek.size, slots.slot2Tag.size)
            aesGcmCipher.decrypt(combined, slots.slot2Iv, kRec)
        } finally {
            CryptoMemory.wipe(kRec)
        }
    }

    override fun resetMasterPasswordViaRecovery(
        slots: KeySlots,
        mnemonicWords: List<String>,
        newPassword: CharArray,
        isTestProfile: Boolean,
        passphrase: String
    ): KeySlots {
        // The new password is checked before the costly recovery-key derivation runs.
        require(newPassword.isNotEmpty()) { "New master password must not be empty" }
        
        // 1. Unlock raw MEK using recovery key
        val mek = unlockMekViaRecovery(slots, mnemonicWords, passphrase)
        return try {
            // 2. Generate fresh salt & key for the new master password
            val newSalt = ByteArray(SALT_SIZE_BYTES)
            secureRandom.nextBytes(newSalt)
            
            val newKPassEnc = argon2idEngine.deriveKey(newPassword, newSalt, isTestProfile)
            val newSlot1Result = try {
                aesGcmCipher.encrypt(mek, newKPassEnc)
            } finally {
                CryptoMemory.wipe(newKPassEnc)
            }
            
            val slot1Tag = newSlot1Result.tag ?: newSlot1Result.ciphertext.copyOfRange(
                newSlot1Result.ciphertext.size - 16,
                newSlot1Result.ciphertext.size
            )
            
            // Copying keeps all slot 2 fields, so the same recovery words still unlock the result.
            // Only the returned slots reflect the new password, and the caller must store them.
            slots.copy(
                passwordSalt = newSalt,
                slot1WrappedMek = newSlot1Result.ciphertextOnly,
                slot1Iv = newSlot1Result.iv,
                slot1Tag = slot1Tag
            )
        } finally {
            CryptoMemory.wipe(mek)
        }
    }

    override fun changeMasterPassword(
        slots: KeySlots,
        currentPassword: CharArray,
        newPassword: CharArray,
        isTestProfile: Boolean
    ): KeySlots {
        require(newPassword.isNotEmpty()) { "New password must not be empty" }
        
        // 1. Unlock MEK using existing password
        val mek = unlockMekViaPassword(slots, currentPassword, isTestProfile)
        return try {
            // 2. Generate fresh salt & key for the new password
            val newSalt = ByteArray(SALT_SIZE_BYTES)
            secureRandom.nextBytes(newSalt)
            
            val newKPassEnc = argon2idEngine.deriveKey(newPassword, newSalt, isTestProfile)
            val newSlot1Result = try {
                aesGcmCipher.encrypt(mek, newKPassEnc)
            } finally {
                CryptoMemory.wipe(newKPassEnc)
            }
            
            val slot1Tag = newSlot1Result.tag ?: newSlot1Result.ciphertext.copyOfRange(
                newSlot1Result.ciphertext.size - 16,
                newSlot1Result.ciphertext.size
            )
            
            // As in the recovery reset, slot 2 is kept, while the salt, wrapped MEK, IV and tag of
            // slot 1 are replaced.
            slots.copy(
                passwordSalt = newSalt,
                slot1WrappedMek = newSlot1Result.ciphertextOnly,
                slot1Iv = newSlot1Result.iv,
                slot1Tag = slot1Tag
            )
        } finally {
            CryptoMemory.wipe(mek)
        }
    }

    override fun deriveDatabasePassphrase(mek: ByteArray): ByteArray {
        require(mek.size == MEK_SIZE_BYTES) { "MEK must be $MEK_SIZE_BYTES bytes" }
        // The digest computes SHA-256 of the domain bytes followed by the MEK, giving 32 bytes
        // that depend only on the MEK.
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update(DB_KDF_DOMAIN.toByteArray(StandardCharsets.UTF_8))
        return digest.digest(mek)
    }

    /**
     * This forwards directly to the injected BIP39 engine, so both slot 2 creation and slot 2
     * unlocking derive the same key from the same words and passphrase.
     */
    private fun deriveRecoveryKeyInternal(words: List<String>, passphrase: String): ByteArray {
        return bip39Engine.deriveRecoveryKey(words, passphrase)
    }
}

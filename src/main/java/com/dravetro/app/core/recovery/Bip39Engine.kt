package com.dravetro.app.core.recovery

import java.security.NoSuchAlgorithmException
import java.security.spec.InvalidKeySpecException

/**
 * Interface representing a BIP-39 recovery word generator and recovery key deriver.
 */
interface Bip39Engine {
    /**
     * Generates a list of 24 BIP-39 recovery words.
     */
    @Throws(NoSuchAlgorithmException::class)
    fun generate24Words(): List<String>

    /**
     * Validates if the given list of words is valid under the BIP-39 wordlist.
     */
    fun validateWords(words: List<String>): Boolean

    /**
     * Derives the Recovery Key from the given list of words.
     *
     * @param words List of 24 words.
     * @param passphrase Optional custom passphrase (BIP-39 spec salt modifier).
     */
    @Throws(NoSuchAlgorithmException::class, InvalidKeySpecException::class)
    fun deriveRecoveryKey(words: List<String>, passphrase: String = ""): ByteArray
}

/*
 * Turns 32 bytes of entropy into a 24-word BIP-39 mnemonic, turns a mnemonic back into entropy
 * while checking its checksum, and turns a mnemonic plus passphrase into a 32-byte key. Every path
 * looks up words in Bip39WordList, whose list index is the 11-bit value each word stands for.
 * deriveRecoveryKey first checks the words, including the checksum through mnemonicToEntropy, and
 * only then calls deriveSeed, which runs PBKDF2-HMAC-SHA512. The key is the first 32 bytes of the
 * 64-byte seed. Every intermediate byte or char buffer is wiped with CryptoMemory.wipe, and the
 * caller owns the returned entropy or key.
 */
package com.dravetro.app.core.recovery

import com.dravetro.app.core.crypto.CryptoMemory
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.Normalizer
import java.util.Locale
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * BIP-39 24-word mnemonic subsystem + PBKDF2-HMAC-SHA512 → Root Master Key
 * derivation engine for the manual recovery feature.
 *
 * ## Algorithm chain
 *
 * ```
 *   32 B   entropy    ──SHA-256──► checksum byte (first byte of digest)
 *          │
 *          ▼
 *   264 b  entropy ‖ checksum (one 11-bit chunk per output word)
 *          │
 *          ▼
 *   24 ×   BIP-39 English wordlist lookups
 *          = the 24-word mnemonic the caller gets
 *
 *   mnemonic    ──NFKD──► password chars
 *   "mnemonic" ‖ passphrase  (NFKD, UTF-8) ──► salt bytes
 *          │
 *          ▼
 *   PBKDF2-HMAC-SHA512 (2048 iters, 512 bits)  ──► 64-byte seed
 *          │
 *          ▼
 *   first 32 B of seed  ──►  Root Master Key
 * ```
 *
 * The first three steps are the BIP-39 mnemonic generation. The first
 * 32 bytes of the 64-byte seed are used as the 256-bit Root Master Key;
 * they are a contiguous slice of the single PBKDF2 pass output, not
 * independently derived.
 *
 * The entropy step uses [SecureRandom] in [generate24Words], which returns
 * the mnemonic words. Mnemonic input is trimmed and lowercased, validated
 * against the embedded wordlist + checksum, then run through
 * PBKDF2-HMAC-SHA512 with 2048 iterations. The 64-byte seed is sliced into
 * a 32-byte root key, and the intermediate seed bytes plus the password and
 * salt buffers are wiped before return. The returned [ByteArray] is fresh;
 * callers must explicitly wipe it with [CryptoMemory.wipe] when done.
 *
 * ## Security contract
 *  * The intermediate 64-byte BIP-39 seed is wiped immediately after use.
 *  * Entropy is wiped in [generate24Words].
 *  * Mnemonics are *never* logged.
 *  * The returned Root Master Key is the **only** caller-owned byte buffer
 *    derived from the mnemonic.
 *
 * The result is returned synchronously; callers should invoke the
 * derivation off the main thread.
 */
class Bip39RecoveryEngine(
    private val secureRandom: SecureRandom = SecureRandom(),
) : Bip39Engine {

    /**
     * Generates a fresh 24-word mnemonic from [SecureRandom] entropy. The
     * entropy buffer is wiped afterwards.
     */
    override fun generate24Words(): List<String> {
        // Fresh random bytes on each call, so two calls give unrelated mnemonics.
        val entropy = ByteArray(ENTROPY_SIZE_BYTES)
        secureRandom.nextBytes(entropy)
        // The finally block wipes the entropy even if encoding throws; the returned words are
        // Strings and are not wiped.
        try {
            return entropyToMnemonic(entropy)
        } finally {
            CryptoMemory.wipe(entropy)
        }
    }

    /** Deterministic entropy → mnemonic path; see [entropyToMnemonic]. */
    fun generate24Words(entropy: ByteArray): List<String> = entropyToMnemonic(entropy)

    /**
     * Deterministic entropy → mnemonic path. Splits [entropy] plus its
     * checksum into [WORD_COUNT] eleven-bit chunks, then looks up each
     * chunk in the wordlist.
     */
    fun entropyToMnemonic(entropy: ByteArray): List<String> {
        // Exactly 32 bytes are needed so that 256 entropy bits plus 8 checksum bits fill the
        // 264-bit array and give exactly 24 words.
        require(entropy.size == ENTROPY_SIZE_BYTES) {
            "Entropy must be exactly $ENTROPY_SIZE_BYTES bytes (256 bits), was ${entropy.size} bytes"
        }

        // Compute SHA-256(entropy). The first byte of the digest is what
        // we'll append as the 8-bit checksum.
        val digest = MessageDigest.getInstance("SHA-256").digest(entropy)
        // CHECKSUM_BITS is 8 for 32-byte entropy, so the whole first digest byte is appended.
        val checksumByte = digest[0]

        // Concatenate entropy ‖ checksum-byte as a 264-entry bit string,
        // then slice out 11-bit chunks.
        val bits = BooleanArray(TOTAL_BITS)
        var bitIdx = 0
        for (byte in entropy) {
            for (i in 0 until 8) {
                // Bits are stored most significant first. After toInt the sign is extended, but
                // `and 1` keeps just one bit, so negative bytes still work: -128 (0x80) gives bit
                // 1 and then seven 0s.
                bits[bitIdx++] = ((byte.toInt() shr (7 - i)) and 1) == 1
            }
        }
        // These 8 bits fill positions 256..263, the end of the last word.
        for (i in 0 until CHECKSUM_BITS) {
            bits[bitIdx++] = ((checksumByte.toInt() shr (7 - i)) and 1) == 1
        }

        // Wordlist indices: 11-bit big-endian groups.
        val wordList = Bip39WordList.words
        val result = ArrayList<String>(WORD_COUNT)
        // For example, entropy[0]=0x00 and entropy[1]=0xFF give the bits 00000000 111 for word 0,
        // so its value is 7. Word 23 uses bits 253..263, which are the last 3 bits of byte 31 and
        // all 8 checksum bits.
        for (wordIndex in 0 until WORD_COUNT) {
            var value = 0
            for (bitInWord in 0 until BITS_PER_WORD) {
                val absoluteBit = wordIndex * BITS_PER_WORD + bitInWord
                if (bits[absoluteBit]) {
                    value = value or (1 shl (BITS_PER_WORD - 1 - bitInWord))
                }
            }
            // The value is at most 2^11-1 = 2047, and loadWordList makes sure the list has exactly
            // 2048 entries, so the index is always in range.
            result.add(wordList[value])
        }
        return result
    }

    /** Inverse of [entropyToMnemonic]. Used by validation. */
    fun mnemonicToEntropy(words: List<String>): ByteArray {
        // Empty entries are dropped before counting, so a list of 24 words plus blank strings
        // still passes the length check.
        val normalized = normalizeWords(words)
        if (normalized.size != WORD_COUNT) {
            throw InvalidMnemonicLengthException(normalized.size, WORD_COUNT)
        }

        // Reverse the bit-slicing: each 11-bit chunk contributes 11 bits
        // to the 264-bit input. The resulting bit string is split into
        // 256 bits of entropy + 8 bits of checksum.
        val bits = BooleanArray(TOTAL_BITS)
        for (wordIndex in normalized.indices) {
            val word = normalized[wordIndex]
            val value = Bip39WordList.indexOf(word)
            // The index is the word's position in the list after normalization, not in the
            // caller's original list.
            if (value < 0) throw InvalidWordException(word, wordIndex)
            for (bitInWord in 0 until BITS_PER_WORD) {
                val absoluteBit = wordIndex * BITS_PER_WORD + bitInWord
                val mask = 1 shl (BITS_PER_WORD - 1 - bitInWord)
                bits[absoluteBit] = (value and mask) != 0
            }
        }

        // First 256 bits → entropy. Compute the byte value by reading 8
        // bits at a time.
        val entropy = ByteArray(ENTROPY_SIZE_BYTES)
        // This repacks bits 0..255 into bytes, most significant bit first, undoing the loop in
        // entropyToMnemonic.
        for (byteIdx in 0 until ENTROPY_SIZE_BYTES) {
            var v = 0
            for (bitInByte in 0 until 8) {
                if (bits[byteIdx * 8 + bitInByte]) {
                    v = v or (1 shl (7 - bitInByte))
                }
            }
            entropy[byteIdx] = v.toByte()
        }

        // Last 8 bits → checksum.
        var checksum = 0
        // Bits 256..263 are rebuilt as an unsigned value from 0 to 255.
        for (i in 0 until CHECKSUM_BITS) {
            if (bits[ENTROPY_SIZE_BYTES * 8 + i]) {
                checksum = checksum or (1 shl (7 - i))
            }
        }

        // Verify SHA-256(entropy)[0] matches the split checksum byte.
        val digest = MessageDigest.getInstance("SHA-256").digest(entropy)
        // Masking with 0xFF turns the signed digest byte into the same 0..255 range as checksum;
        // for example, -1 becomes 255.
        val expectedChecksum = digest[0].toInt() and 0xFF
        if (checksum != expectedChecksum) {
            // The buffer never reaches a caller on this path, so it is wiped here before the
            // throw.
            CryptoMemory.wipe(entropy)
            throw InvalidChecksumException(
                checksum.toByte(),
                expectedChecksum.toByte(),
            )
        }

        // The caller owns this buffer; validateWords and deriveRecoveryKey both wipe it right
        // away.
        return entropy
    }

    /**
     * Returns `true` when [words] decodes (via [mnemonicToEntropy]) into a
     * 32-byte entropy slice whose SHA-256[0] checksum matches the trailing
     * checksum bits.
     */
    override fun validateWords(words: List<String>): Boolean {
        // The entropy is decoded only to test it and is wiped before true is returned.
        return try {
            val entropy = mnemonicToEntropy(words)
            CryptoMemory.wipe(entropy)
            true
        } catch (_: Exception) {
            // Any exception (wrong-length, unknown-word, bad-checksum)
            // means "invalid"; only the yes/no is reported.
            false
        }
    }

    /** Whitespace-separated convenience overload. */
    fun validateWords(mnemonicPhrase: String): Boolean {
        // A blank phrase returns false at once without decoding.
        if (mnemonicPhrase.isBlank()) return false
        // After trim, runs of any whitespace separate words, so "a  b\tc" gives three words.
        val words = mnemonicPhrase.trim().split(Regex("\\s+"))
        return validateWords(words)
    }

    /**
     * Derives the 32-byte Root Master Key from [words] + [passphrase]
     * using PBKDF2-HMAC-SHA512 with 2048 iterations.
     *
     * The salt is the UTF-8 of `"mnemonic" + passphrase` after a single NFKD
     * normalization pass. The full 64-byte BIP-39 seed is wiped after the
     * first-32-byte slice is copied.
     *
     * @return freshly-allocated 32-byte Root Master Key. The caller MUST
     *         explicitly wipe this buffer with [CryptoMemory.wipe] when
     *         done.
     * @throws InvalidWordException if a word is not in the BIP-39 wordlist.
     * @throws IllegalArgumentException if [words] size != 24.
     * @throws InvalidChecksumException if the embedded checksum mismatches.
     */
    override fun deriveRecoveryKey(words: List<String>, passphrase: String): ByteArray {
        // Validate inline first — caller should have called validateWords,
        // but defense-in-depth.
        val normalized = normalizeWords(words)
        // This length check runs before mnemonicToEntropy, so callers see IllegalArgumentException
        // here rather than InvalidMnemonicLengthException.
        if (normalized.size != WORD_COUNT) {
            throw IllegalArgumentException(
                "Mnemonic must contain exactly $WORD_COUNT words (received ${normalized.size})",
            )
        }
        // Unknown words are reported before the checksum is checked, using their position after
        // normalization.
        normalized.forEachIndexed { i, w ->
            if (!Bip39WordList.contains(w)) throw InvalidWordException(w, i)
        }
        // Run the full checksum-aware decode to confirm validity. The
        // returned entropy buffer is wiped immediately; we only care
        // about throwing on a bad checksum.
        val entropy = mnemonicToEntropy(normalized)
        CryptoMemory.wipe(entropy)

        // deriveSeed normalizes the words again, which leaves already normalized words unchanged.
        val seed = deriveSeed(normalized, passphrase)
        try {
            // First 32 bytes = Root Master Key (AES-256).
            return seed.copyOf(RMK_LENGTH_BYTES)
        } finally {
            CryptoMemory.wipe(seed)
        }
    }

    /** Whitespace-separated convenience overload. */
    fun deriveRecoveryKey(mnemonicPhrase: String, passphrase: String = ""): ByteArray {
        // The default passphrase is empty, which gives the salt "mnemonic".
        require(mnemonicPhrase.isNotBlank()) { "Mnemonic phrase must not be blank" }
        val words = mnemonicPhrase.trim().split(Regex("\\s+"))
        return deriveRecoveryKey(words, passphrase)
    }

    /**
     * Full 64-byte BIP-39 seed derivation.
     *
     * The salt is `"mnemonic" + passphrase` after a single NFKD pass.
     */
    fun deriveSeed(words: List<String>, passphrase: String = ""): ByteArray {
        val normalized = normalizeWords(words)
        // Words are joined with single spaces, so the password text does not depend on the spacing
        // the caller typed.
        val phrase = normalized.joinToString(" ")
        // BIP-39 uses NFKD for both password and salt, so differently
        // composed Unicode input derives the same seed.
        val normalizedPhrase = Normalizer.normalize(phrase, Normalizer.Form.NFKD)
        // With passphrase "x", the salt string is "mnemonicx" and the salt is its 9 UTF-8 bytes.
        val saltChars = "mnemonic$passphrase"
        val normalizedSalt = Normalizer.normalize(saltChars, Normalizer.Form.NFKD)

        // A CharArray is used so the password can be wiped in the finally block; PBEKeySpec takes
        // its password as chars.
        val password = normalizedPhrase.toCharArray()
        val salt = normalizedSalt.toByteArray(StandardCharsets.UTF_8)
        return try {
            // The key length is given in bits: 64 * 8 = 512.
            val spec = PBEKeySpec(
                password,
                salt,
                PBKDF2_ITERATIONS,
                SEED_LENGTH_BYTES * 8,
            )
            val factory = SecretKeyFactory.getInstance(PBKDF2_ALGORITHM)
            val derived = factory.generateSecret(spec).encoded
            // This guards against a provider that returns fewer than 64 bytes; copyOf then cuts
            // any longer output down to 64.
            if (derived.size < SEED_LENGTH_BYTES) {
                throw IllegalArgumentException("PBKDF2 generated truncated seed")
            }
            derived.copyOf(SEED_LENGTH_BYTES)
        } finally {
            // Wipe the local plaintext refs. The intermediate seed wipe
            // is handled by deriveRecoveryKey's finally clause; the
            // salt + password (passphrase + mnemonic) are equally
            // sensitive and must not linger in heap.
            CryptoMemory.wipe(password)
            // These wipes run on success and on failure.
            CryptoMemory.wipe(salt)
        }
    }

    /**
     * Trims whitespace from each word and lowercases it; empty entries
     * are dropped.
     */
    fun normalizeWords(words: List<String>): List<String> {
        // Locale.US keeps case mapping independent of the device locale; under the Turkish locale,
        // for example, "I" would not lowercase to "i".
        return words.map { it.trim().lowercase(Locale.US) }
            .filter { it.isNotEmpty() }
    }

    /** Normalizes a whitespace-separated mnemonic before pure helper use. */
    fun normalizePhrase(phrase: String): String =
        phrase.trim().split(Regex("\\s+")).joinToString(" ") { it.lowercase(Locale.US) }

    /**
     * The derived sizes are TOTAL_BITS = 24 * 11 = 264 and CHECKSUM_BITS = 256 / 32 = 8, so 256
     * entropy bits + 8 checksum bits = 264.
     */
    companion object {
        /** BIP-39 mnemonic word count. */
        const val WORD_COUNT: Int = 24

        /** Bits per mnemonic word (2^11 = 2048 wordlist entries). */
        const val BITS_PER_WORD: Int = 11

        /** Standard BIP-39 entropy size: 24 words = 256 bits = 32 bytes. */
        const val ENTROPY_SIZE_BYTES: Int = 32

        /** Total bits encoded by the mnemonic (entropy + checksum). */
        const val TOTAL_BITS: Int = WORD_COUNT * BITS_PER_WORD  // 264

        /** Checksum bits appended to the entropy. For 32-byte entropy: 8. */
        const val CHECKSUM_BITS: Int = (ENTROPY_SIZE_BYTES * 8) / 32  // 8

        /** PBKDF2 iteration count per BIP-39 §"Generating the seed". */
        const val PBKDF2_ITERATIONS: Int = 2048

        /**
         * PBKDF2 salt is `"mnemonic" + passphrase`. The returned seed is
         * 64 bytes.
         */
        private const val PBKDF2_ALGORITHM = "PBKDF2WithHmacSHA512"
        /**
         * This is the byte count of the seed; deriveSeed asks PBKDF2 for 512 bits.
         */
        const val SEED_LENGTH_BYTES: Int = 64

        /**
         * The first 32 bytes of the 64-byte BIP-39 seed are used as the
         * 256-bit Root Master Key. It is *not* independently derived —
         * it's a contiguous slice of a single BIP-39 PBKDF2 pass.
         */
        const val RMK_LENGTH_BYTES: Int = 32
    }
}

/*
 * Converts 32 bytes of random entropy into a 24-word BIP-39 English mnemonic and back, and derives
 * a 32-byte recovery key from a phrase. Both directions go through a 264-bit array: the 256
 * entropy bits followed by the first SHA-256 digest byte as checksum, cut into 24 groups of 11
 * bits that index the 2048-word list. Decoding rebuilds the bits from each word's index and splits
 * entropy from checksum. It rejects the phrase if the recomputed checksum differs. Intermediate
 * byte arrays are zeroed with CryptoMemory once they are no longer needed.
 */
package com.dravetro.app.core.crypto

import java.io.File
import java.io.InputStream
import java.security.MessageDigest
import java.security.SecureRandom

class Bip39Manager(
    val wordList: List<String> = DEFAULT_WORDLIST,
    private val secureRandom: SecureRandom = SecureRandom()
) {
    init {
        // Exactly 2048 entries are needed because every 11-bit group gives an index from 0 to
        // 2047, and each of those indices must name a word.
        require(wordList.size == 2048) { "BIP-39 wordlist must contain exactly 2048 words (found: ${wordList.size})" }
    }

    // Mappa per lookup inverso veloce da stringa a indice (0 to 2047)
    private val wordToIndex: Map<String, Int> = wordList.mapIndexed { index, word -> word to index }.toMap()

    companion object {
        const val ENTROPY_BYTE_SIZE = 32 // 256 bit entropy
        const val MNEMONIC_WORD_COUNT = 24
        const val BITS_PER_WORD = 11
        const val CHECKSUM_BITS = 8 // ENT/32 = 256/32 = 8 bit
        // 24 words times 11 bits is also 264, so the bit array is used up completely with no
        // padding.
        const val TOTAL_BITS = ENTROPY_BYTE_SIZE * 8 + CHECKSUM_BITS // 256 + 8 = 264 bit

        /**
         * Ritorna la lista di 2048 parole BIP-39 in inglese caricata localmente.
         */
        val DEFAULT_WORDLIST: List<String> by lazy {
            // Reading happens on first access, which includes building a Bip39Manager with the
            // default list; if loading throws, Kotlin's lazy tries again on the next access.
            loadDefaultWordlist()
        }

        /**
         * Carica la wordlist da un InputStream fornito, ignorando le righe vuote.
         */
        fun loadFromStream(inputStream: InputStream): List<String> {
            // useLines closes the stream when it finishes. Trimming removes trailing spaces and
            // carriage returns, and blank lines are skipped, so the size check in init counts only
            // real entries.
            return inputStream.bufferedReader(Charsets.UTF_8).useLines { lines ->
                lines.map { it.trim() }.filter { it.isNotEmpty() }.toList()
            }
        }

        private fun loadDefaultWordlist(): List<String> {
            // Prova a caricare dalle risorse del classpath
            val classLoader = Bip39Manager::class.java.classLoader
            val stream = classLoader?.getResourceAsStream("bip39_english.txt") 
                ?: classLoader?.getResourceAsStream("assets/bip39_english.txt")

            if (stream != null) {
                return loadFromStream(stream)
            }

            // Prova la ricerca filesystems diretta (incluso /app/src/main/assets/)
            val possiblePaths = listOf(
                "app/src/main/assets/bip39_english.txt",
                "src/main/assets/bip39_english.txt",
                "../app/src/main/assets/bip39_english.txt",
                "app/src/main/resources/bip39_english.txt",
                "src/main/resources/bip39_english.txt"
            )

            // Relative paths resolve against the process working directory, and the first existing
            // file wins.
            for (path in possiblePaths) {
                val file = File(path)
                if (file.exists() && file.isFile) {
                    return file.readLines(Charsets.UTF_8).map { it.trim() }.filter { it.isNotEmpty() }
                }
            }

            throw IllegalStateException("BIP-39 wordlist file 'bip39_english.txt' not found in classloader resources or filesystem")
        }
    }

    /**
     * Genera 256 bit di entropia casuale con SecureRandom.
     */
    fun generateEntropy(): ByteArray {
        val entropy = ByteArray(ENTROPY_BYTE_SIZE)
        secureRandom.nextBytes(entropy)
        return entropy
    }

    /**
     * Converte un array di 256 bit di entropia in 24 parole mnemoniche BIP-39.
     */
    fun entropyToMnemonic(entropy: ByteArray): List<String> {
        if (entropy.size != ENTROPY_BYTE_SIZE) {
            throw InvalidEntropyException("Entropy must be exactly $ENTROPY_BYTE_SIZE bytes (256 bits), but was ${entropy.size} bytes")
        }

        // Calcola l'hash SHA-256 per ottenere il checksum di 8 bit
        val digest = MessageDigest.getInstance("SHA-256").digest(entropy)
        val checksumByte = digest[0]
        CryptoMemory.wipe(digest)

        // Concateniamo entropia (256 bit) e checksum (8 bit) = 264 bit totali
        val dataBytes = ByteArray(ENTROPY_BYTE_SIZE + 1)
        System.arraycopy(entropy, 0, dataBytes, 0, ENTROPY_BYTE_SIZE)
        dataBytes[ENTROPY_BYTE_SIZE] = checksumByte

        try {
            // Raggruppiamo i 264 bit in 24 gruppi da 11 bit
            val bits = BooleanArray(TOTAL_BITS)
            for (i in 0 until dataBytes.size) {
                // Masking with 0xFF stops sign extension, so a byte of 0x80 becomes 128 rather
                // than -128 before shifting.
                val byteVal = dataBytes[i].toInt() and 0xFF
                for (j in 0 until 8) {
                    val bitIndex = i * 8 + j
                    // Bits are stored most significant first, so 0xA0 fills 1,0,1,0,0,0,0,0, which
                    // keeps the BIP-39 bit order.
                    bits[bitIndex] = ((byteVal ushr (7 - j)) and 1) == 1
                }
            }

            val words = mutableListOf<String>()
            for (i in 0 until MNEMONIC_WORD_COUNT) {
                var wordIndex = 0
                // Each step shifts left and appends the next bit: if the first two entropy bytes
                // are 0x00 and 0xE0, word 0 reads 00000000 111 and gets index 7.
                for (j in 0 until BITS_PER_WORD) {
                    val bitIndex = i * BITS_PER_WORD + j
                    if (bits[bitIndex]) {
                        wordIndex = wordIndex shl 1
                        wordIndex = wordIndex or 1
                    } else {
                        wordIndex = wordIndex shl 1
                    }
                }
                // Eleven bits cap wordIndex at 2047, so the lookup always stays inside the list.
                words.add(wordList[wordIndex])
            }

            return words
        } finally {
            CryptoMemory.wipe(dataBytes)
        }
    }

    /**
     * Converte la lista di 24 parole in entropia originale (256 bit).
     * Esegue la verifica del checksum (SHA-256). Lancia InvalidMnemonicException in caso di errore.
     */
    fun mnemonicToEntropy(words: List<String>): ByteArray {
        if (words.size != MNEMONIC_WORD_COUNT) {
            throw InvalidMnemonicException("Mnemonic phrase must contain exactly $MNEMONIC_WORD_COUNT words (provided: ${words.size})")
        }

        val bits = BooleanArray(TOTAL_BITS)
        for (i in 0 until MNEMONIC_WORD_COUNT) {
            // Input is trimmed and lowercased first, so " Abandon " is looked up as "abandon".
            val word = words[i].trim().lowercase()
            val wordIndex = wordToIndex[word] 
                ?: throw InvalidMnemonicException("Word '$word' at position ${i + 1} is not in the BIP-39 dictionary")

            for (j in 0 until BITS_PER_WORD) {
                val bitIndex = i * BITS_PER_WORD + j
                // This reverses the packing used for encoding: index 7 is written as 00000000111
                // into bits i*11 through i*11+10.
                bits[bitIndex] = ((wordIndex ushr (BITS_PER_WORD - 1 - j)) and 1) == 1
            }
        }

        // Estraiamo i 256 bit di entropia
        val entropy = ByteArray(ENTROPY_BYTE_SIZE)
        for (i in 0 until ENTROPY_BYTE_SIZE) {
            var byteVal = 0
            for (j in 0 until 8) {
                if (bits[i * 8 + j]) {
                    byteVal = byteVal or (1 shl (7 - j))
                }
            }
            entropy[i] = byteVal.toByte()
        }

        // Estraiamo gli 8 bit di checksum
        var checksumFromWords = 0
        for (j in 0 until CHECKSUM_BITS) {
            // Bits 256 to 263 are the low eight bits of the 24th word; that word's top three bits
            // were the last entropy bits.
            if (bits[ENTROPY_BYTE_SIZE * 8 + j]) {
                checksumFromWords = checksumFromWords or (1 shl (7 - j))
            }
        }

        // Calcoliamo il checksum atteso dall'entropia estratta
        val digest = MessageDigest.getInstance("SHA-256").digest(entropy)
        val expectedChecksum = digest[0].toInt() and 0xFF
        CryptoMemory.wipe(digest)

        if (checksumFromWords != expectedChecksum) {
            // The decoded entropy is zeroed before the throw, so a rejected phrase leaves no
            // entropy copy behind.
            CryptoMemory.wipe(entropy)
            throw InvalidMnemonicException("Mnemonic checksum verification failed: phrase has been altered or corrupted")
        }

        return entropy
    }

    /**
     * Converte la frase mnemonica in una chiave di recupero di 32 byte
     * applicando l'hashing SHA-256 dell'entropia originale.
     */
    fun mnemonicToRecoveryKey(words: List<String>): ByteArray {
        val entropy = mnemonicToEntropy(words)
        return try {
            // The recovery key is the SHA-256 of the 32 entropy bytes, and the entropy is zeroed
            // even if hashing throws.
            MessageDigest.getInstance("SHA-256").digest(entropy)
        } finally {
            CryptoMemory.wipe(entropy)
        }
    }

    /**
     * Verifica la validità della frase mnemonica controllando la lunghezza, la presenza nel vocabolario e il checksum.
     */
    fun validateMnemonic(words: List<String>): Boolean {
        // Every exception becomes false, so a wrong word count, an unknown word and a bad checksum
        // all look the same to the caller.
        return try {
            val entropy = mnemonicToEntropy(words)
            CryptoMemory.wipe(entropy)
            true
        } catch (e: Exception) {
            false
        }
    }
}

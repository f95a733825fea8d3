/*
 * Loads the BIP-39 English wordlist from the classpath on first access, checks that it has 2048
 * entries, and builds a map from each word to its index. The engine uses the list to turn indices
 * into words and the map, through indexOf and contains, to turn words into indices. Inputs are
 * trimmed and lowercased with Locale.US in the same way the file lines are, so lookups match
 * however the caller's text is cased.
 */
package com.dravetro.app.core.recovery

import java.io.BufferedReader
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets
import java.util.Locale

/**
 * BIP-39 English wordlist.
 *
 * Loaded from `classpath:/bip39_english.txt` (one word per line, 2048
 * entries). The list is **lazily** loaded on first use.
 *
 * The words are held in a list plus a map for O(1) lookups.
 */
object Bip39WordList {

    /** The classpath resource name. */
    private const val RESOURCE_NAME = "bip39_english.txt"

    /** Number of entries in the canonical 2048-word list. */
    private const val EXPECTED_WORD_COUNT = 2048

    /**
     * The full BIP-39 English wordlist, one word per element. Guaranteed
     * to contain exactly 2048 trimmed lowercase words.
     */
    val words: List<String> by lazy { loadWordList() }

    /** Fast `word → index` lookup used during mnemonic → entropy decoding. */
    val wordIndexMap: Map<String, Int> by lazy { words.mapIndexed { i, w -> w to i }.toMap() }

    /**
     * Called once through the lazy delegate of words; its exceptions reach whichever caller
     * touches the list first.
     */
    internal fun loadWordList(): List<String> {
        // Look up the resource through every applicable classloader in turn.
        val stream = this::class.java.classLoader?.getResourceAsStream(RESOURCE_NAME)
            ?: this::class.java.getResourceAsStream("/$RESOURCE_NAME")
            ?: this::class.java.getResourceAsStream(RESOURCE_NAME)
            ?: Thread.currentThread().contextClassLoader?.getResourceAsStream(RESOURCE_NAME)
            ?: throw IllegalStateException("Unable to locate $RESOURCE_NAME resource on classpath")
        // The stream is closed by `use`, even when the count check throws.
        return BufferedReader(InputStreamReader(stream, StandardCharsets.UTF_8)).use { reader ->
            val list = reader.lineSequence()
                .map { it.trim().lowercase(Locale.US) }
                .filter { it.isNotEmpty() }
                .toList()
            // The count is taken after blank lines are dropped, so a trailing newline does not
            // cause a failure.
            if (list.size != EXPECTED_WORD_COUNT) {
                throw IllegalStateException(
                    "BIP-39 wordlist corrupted: expected $EXPECTED_WORD_COUNT words, got ${list.size}",
                )
            }
            list
        }
    }

    /**
     * Returns the index of [word] in the BIP-39 wordlist, or `-1` if
     * [word] is not a member.
     *
     * Matching is **exact and case-insensitive** – the input is lowercased
     * via [Locale.US] and trimmed of leading/trailing whitespace before
     * lookup.
     */
    fun indexOf(word: String): Int {
        // Normalizing here lets the lookup work for raw user input too, such as " Zoo" matching
        // "zoo".
        val normalized = word.lowercase(Locale.US).trim()
        return wordIndexMap[normalized] ?: -1
    }

    /** Returns `true` if [word] is a valid BIP-39 word (case-insensitive, trimmed). */
    fun contains(word: String): Boolean {
        val normalized = word.lowercase(Locale.US).trim()
        // This matches exactly the words indexOf finds, because both normalize the same way.
        return wordIndexMap.containsKey(normalized)
    }
}

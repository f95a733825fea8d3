package com.dravetro.app.core.recovery

/**
 * Thrown when a word in the mnemonic phrase is not present in the BIP-39 wordlist.
 */
class InvalidWordException(val word: String, val position: Int = -1) :
    Bip39Exception("Word '$word'${if (position >= 0) " at index $position" else ""} is not in the BIP-39 wordlist")

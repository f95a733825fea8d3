package com.dravetro.app.core.recovery

/**
 * Thrown when a provided BIP-39 mnemonic phrase does not have exactly [expectedLength] words.
 */
class InvalidMnemonicLengthException(
    val actualLength: Int,
    val expectedLength: Int = 24,
) : Bip39Exception(
    "Mnemonic length invalid: expected $expectedLength words, but received $actualLength words",
)

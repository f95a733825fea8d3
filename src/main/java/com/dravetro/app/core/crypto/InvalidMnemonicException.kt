/*
 * An exception under Bip39Exception for invalid mnemonics, with message and optional cause.
 */
package com.dravetro.app.core.crypto

class InvalidMnemonicException(message: String, cause: Throwable? = null) : Bip39Exception(message, cause)
